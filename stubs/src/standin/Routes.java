package standin;

import java.util.Arrays;
import java.util.List;

/**
 * The stand-in's endpoints, in one place. To add one for a screen:
 * 1. write a class in this package extending Route, e.g.
 *      final class AlternativeOfferRoute extends Route {
 *          AlternativeOfferRoute() { super("GET", "properties/alternative_offer\\.msgpack", true); }
 *          public Answer handle(Call call) { ... read call.params, work on call.store ... }
 *      }
 *    (an API path is matched after "/{lang}/api/hostapp/v2/", any other path whole;
 *    call.match holds its groups);
 * 2. do the real work on call.store: get/create/update/remove entities by table name, so that
 *    the next sync downloads what changed (update and create stamp updated_at);
 * 3. add an instance to ALL below. The first route whose method and path match answers;
 *    an unmatched call gets 404.
 */
final class Routes {

    static final List<Route> ALL = Arrays.<Route>asList(
            new LoginRoute(),
            new SyncRoutes.Download(),
            new SyncRoutes.Upload(),
            new PushTokenRoute(),
            new OpportunitiesRoute(),
            new TranslationRoute(),
            new PasswordRoutes.Request(),
            new PasswordRoutes.Reset(),
            new AlternativeOfferRoute());

    private Routes() {
    }
}
