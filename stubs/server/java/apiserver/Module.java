/* The endpoints of one `tp` value; registered in Modules. */
package apiserver;

import com.google.gson.JsonObject;

public interface Module {
    /** The reply to the request (switch on r.op()); null for an op the module does not know. */
    JsonObject handle(ApiRequest r, State s);
}
