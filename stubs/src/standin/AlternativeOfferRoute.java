package standin;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The alternative offer's estimate (util.AlternativeOfferRequest):
 * GET properties/alternative_offer.msgpack with booking_offer[property_id],
 * booking_offer[check_in_date] and booking_offer[check_out_date]. Each night of the stay is priced
 * from the property's stored rate that covers it (a daily-priced rate's weekday price when it has
 * one, else its price per night), less the rate's discount for a long enough stay. The answer holds
 * the keys representations.AlternativeOffer reads: price (the host's amount), guest_amount (plus the
 * property's commission) and currency_code. A night that no rate covers makes the price 0, which
 * the app shows as not available. Only the host's own properties can be priced: others get 404.
 * An offer that the sync uploads is priced the same way (estimate), with the host's price kept.
 */
final class AlternativeOfferRoute extends Route {

    AlternativeOfferRoute() {
        super("GET", "properties/alternative_offer\\.msgpack", true);
    }

    @Override
    public Answer handle(Call call) {
        String propertyId = call.params.get("booking_offer[property_id]");
        String checkIn = call.params.get("booking_offer[check_in_date]");
        String checkOut = call.params.get("booking_offer[check_out_date]");
        if (propertyId == null || checkIn == null || checkOut == null) {
            return new Answer(400, null);
        }
        Map<String, Object> property = call.store.get("properties", Long.parseLong(propertyId));
        if (property == null || number(property.get("user_id")) != call.userId()) {
            return new Answer(404, null);
        }
        return Answer.ok(estimate(call.store, property, checkIn, checkOut, 0));
    }

    /** The estimate's keys for the stay; a host's price above 0 stands for the rates' price. */
    static Map<String, Object> estimate(Store store, Map<String, Object> property, String checkIn, String checkOut,
            double hostPrice) {
        LocalDate end = day(checkOut);
        long nights = ChronoUnit.DAYS.between(day(checkIn), end);
        double price = 0;
        String currency = (String) property.get("currency_code");
        for (LocalDate night = day(checkIn); night.isBefore(end); night = night.plusDays(1)) {
            Map<String, Object> rate = rateOn(store, property.get("id"), night);
            if (rate == null) {
                price = 0;
                break;
            }
            double weekday = amount(rate.get("price_per_night_" + night.getDayOfWeek().name().toLowerCase(Locale.US)));
            double nightly = Boolean.TRUE.equals(rate.get("daily_price")) && weekday > 0 ? weekday : amount(rate.get("price_per_night"));
            long discountNights = number(rate.get("discount_minimum_nights"));
            if (discountNights > 0 && nights >= discountNights) {
                nightly -= nightly * amount(rate.get("discount_percent")) / 100.0;
            }
            price += nightly;
            if (rate.get("currency_code") != null) {
                currency = (String) rate.get("currency_code");
            }
        }
        if (hostPrice > 0) {
            price = hostPrice;
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("price", (double) Math.round(price));
        answer.put("guest_amount", (double) Math.round(price + price * amount(property.get("base_booking_commission")) / 100.0));
        answer.put("currency_code", currency);
        return answer;
    }

    /**
     * The property's rate that holds the night, from its start date to its end date excluded, as
     * RatesDaoUtil reads rates; or null.
     */
    private static Map<String, Object> rateOn(Store store, Object propertyId, LocalDate night) {
        for (Map<String, Object> rate : store.changedSince("rates", null)) {
            if (number(rate.get("property_id")) == number(propertyId)
                    && !night.isBefore(day((String) rate.get("start_date")))
                    && night.isBefore(day((String) rate.get("end_date")))) {
                return rate;
            }
        }
        return null;
    }

    /** The day of a date as the app and the seed write it, e.g. 2027-02-10T00:00:00Z. */
    private static LocalDate day(String date) {
        return LocalDate.parse(date.substring(0, 10));
    }
}
