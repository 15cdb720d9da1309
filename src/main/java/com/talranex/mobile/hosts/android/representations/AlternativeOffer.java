/*
 * Holds one alternative offer's currency code, guest amount and price, set once by either
 * constructor and afterwards only read through the getters; the JSON-text form and the
 * MessagePack-map form read the same three keys.
 */
package com.talranex.mobile.hosts.android.representations;

import com.talranex.mobile.hosts.android.util.AppUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.type.Value;

public class AlternativeOffer {
   private String currencyCode;
   private double guestAmount;
   private double price;

   /**
    * getString and get throw JSONException when a key is absent, so all three keys are required in
    * the JSON form.
    */
   public AlternativeOffer(String jsonString) throws JSONException {
      JSONObject jsonObject = new JSONObject(jsonString);
      currencyCode = jsonObject.getString("currency_code");
      guestAmount = AppUtils.toDouble(jsonObject.get("guest_amount"));
      price = AppUtils.toDouble(jsonObject.get("price"));
   }

   public AlternativeOffer(Map<String, Value> map) {
      currencyCode = AppUtils.toText(map.get("currency_code"));
      guestAmount = AppUtils.toDouble(map.get("guest_amount"));
      price = AppUtils.toDouble(map.get("price"));
   }

   public String getCurrencyCode() {
      return currencyCode;
   }

   public double getGuestAmount() {
      return guestAmount;
   }

   public double getPrice() {
      return price;
   }
}
