/* The module table: `tp` value to the module that answers it. Add one line per module. */
package apiserver;

import java.util.HashMap;
import java.util.Map;

final class Modules {
    static final Map<String, Module> TABLE = new HashMap<String, Module>();

    static {
        TABLE.put("upgrade", new UpgradeModule());
        TABLE.put("index", new IndexModule());
        TABLE.put("login", new LoginModule());
    }

    private Modules() {
    }
}
