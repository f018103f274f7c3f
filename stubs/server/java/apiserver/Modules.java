/*
 * The module table: `tp` value to the modules that answer it, asked in turn until one knows the op.
 * Add one line per module.
 */
package apiserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Modules {
    private static final Map<String, List<Module>> TABLE = new HashMap<String, List<Module>>();

    static {
        add("upgrade", new UpgradeModule());
        add("index", new IndexModule());
        add("login", new LoginModule());
        add("banner", new BannerModule());
        add("gift", new GiftModule());
        add("andv4/attention", new GiftModule());
        add("search", new SearchModule());
        add("actinfo", new ActinfoModule());
        add("register", new RegisterModule());
        add("userinfo", new UserinfoModule());
        add("goods", new GoodsModule());
        add("userinfo", new UserinfoExchangeModule());
        add("lottery", new LotteryModule());
        add("quan", new QuanModule());
        add("userinfo", new UserinfoCoinsModule());
        add("signin", new SigninModule());
        add("feedback", new FeedbackModule());
        add("game", new GameModule());
        add("install", new InstallModule());
        add("comment", new CommentModule());
    }

    private static void add(String tp, Module m) {
        List<Module> list = TABLE.get(tp);
        if (list == null) {
            list = new ArrayList<Module>();
            TABLE.put(tp, list);
        }
        list.add(m);
    }

    static List<Module> of(String tp) {
        List<Module> list = TABLE.get(tp);
        return list == null ? Collections.<Module>emptyList() : list;
    }

    private Modules() {
    }
}
