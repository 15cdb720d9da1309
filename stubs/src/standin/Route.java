package standin;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One endpoint of the server stand-in: an HTTP method and a path pattern, matched against the
 * path that follows "/{lang}/api/hostapp/v2/" (for example "sync.msgpack" or "device/(\d+).msgpack").
 * See Routes for how to add one.
 */
public abstract class Route {

    final String method;
    final Pattern path;
    final boolean needsSession;

    /**
     * @param needsSession true for every route but the login: the call must then carry a
     *                     session_token issued by the login, or it is refused with 401.
     */
    protected Route(String method, String pathRegex, boolean needsSession) {
        this.method = method;
        this.path = Pattern.compile(pathRegex);
        this.needsSession = needsSession;
    }

    /** Answers the call: a body (maps, lists, strings, numbers, booleans) sent as msgpack. */
    public abstract Answer handle(Call call) throws Exception;

    /** A stored whole number, such as an id; 0 when the field is absent. */
    static long number(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    /** A stored amount, such as a price or a percentage; 0 when the field is absent. */
    static double amount(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    /** A matched request: its path groups, its query and form parameters, the state. */
    public static final class Call {
        public final Matcher match;
        public final Map<String, String> params;
        public final Store store;
        /** The logged-in host's user map; null on routes without a session. */
        public final Map<String, Object> user;

        Call(Matcher match, Map<String, String> params, Store store, Map<String, Object> user) {
            this.match = match;
            this.params = params;
            this.store = store;
            this.user = user;
        }

        public long userId() {
            return ((Number) user.get("id")).longValue();
        }
    }

    /** An HTTP status and an optional body. */
    public static final class Answer {
        public final int status;
        public final Object body;

        public Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }

        public static Answer ok(Object body) {
            return new Answer(200, body);
        }
    }
}
