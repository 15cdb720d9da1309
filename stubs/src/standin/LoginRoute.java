package standin;

import java.util.Map;

/**
 * Login (util.AppUserRequest): POST device.msgpack with email and password. A host of the store
 * whose e-mail and password match gets a device id and a new session token, in the form
 * representations.AppUser reads: {id: device id, session_token, user: {...}}; anyone else 401.
 */
final class LoginRoute extends Route {

    LoginRoute() {
        super("POST", "device\\.msgpack", false);
    }

    @Override
    public Answer handle(Call call) {
        Map<String, Object> device = call.store.login(call.params.get("email"), call.params.get("password"));
        return device == null ? new Answer(401, null) : Answer.ok(device);
    }
}
