package standin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached translations (util.TranslationFetcher): GET /{lang}/cached_content_translations/
 * fetch.msgpack with resource ("message/base" or "review"), resource_attribute and resource_id.
 * The path lies outside the API prefix, so the pattern takes it whole. Answers the seed's
 * "translations" entry for that resource and language, {id, resource, resource_attribute,
 * resource_id, locale, original_locale, content}, as {content, locale, original_locale}, which
 * representations.Translation reads; 404 where the seed holds none.
 */
final class TranslationRoute extends Route {

    TranslationRoute() {
        super("GET", "/([a-z]{2})/cached_content_translations/fetch\\.msgpack", true);
    }

    @Override
    public Answer handle(Call call) {
        String locale = call.match.group(1);
        for (Map<String, Object> translation : call.store.changedSince("translations", null)) {
            if (locale.equals(translation.get("locale"))
                    && same(call.params.get("resource"), translation.get("resource"))
                    && same(call.params.get("resource_attribute"), translation.get("resource_attribute"))
                    && same(call.params.get("resource_id"), translation.get("resource_id"))) {
                Map<String, Object> answer = new LinkedHashMap<String, Object>();
                answer.put("content", translation.get("content"));
                answer.put("locale", locale);
                answer.put("original_locale", translation.get("original_locale"));
                return Answer.ok(answer);
            }
        }
        // With a body, Volley hands the status on to the app's error listener.
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("error", "not_found");
        return new Answer(404, error);
    }

    private static boolean same(String param, Object value) {
        return param != null && param.equals(String.valueOf(value));
    }
}
