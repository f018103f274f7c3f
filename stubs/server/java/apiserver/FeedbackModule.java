/* tp=feedback: op feedback (content, lxfs the contact, uid when logged in), kept in table feedbacks. */
package apiserver;

import com.google.gson.JsonObject;

class FeedbackModule implements Module {
    @Override
    public JsonObject handle(ApiRequest r, State s) {
        if (!"feedback".equals(r.op())) {
            return null;
        }
        String content = r.get("content", "").trim();
        if (content.isEmpty()) {
            return Reply.fail("反馈内容不能为空");
        }
        if (content.length() > 200) {
            return Reply.fail("反馈内容不能超过200字");
        }
        JsonObject f = new JsonObject();
        f.addProperty("id", s.nextId("feedbacks"));
        f.addProperty("uid", r.get("uid", ""));
        f.addProperty("content", content);
        f.addProperty("lxfs", r.get("lxfs", ""));
        f.addProperty("dateline", System.currentTimeMillis() / 1000);
        s.table("feedbacks").add(f);
        return Reply.ok("提交成功，感谢您的反馈");
    }
}
