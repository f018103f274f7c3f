package com.android.yuu1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.database.DatabaseHelper;
import com.android.yuu1.model.DownloadModel;
import com.android.yuu1.model.GameBean;
import com.android.yuu1.model.GiftBagBean;
import com.android.yuu1.model.RequestModel;
import com.android.yuu1.ui.IAsync;
import com.android.yuu1.util.Cache;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.New;
import com.android.yuu1.util.RequestWrapper;
import com.android.yuu1.util.T;
import com.android.yuu1.util.Tag;
import com.lidroid.xutils.http.RequestParams;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rules the jobs rest on: paging, parsing, the request queue and its cache, storage, tags. */
public class PlumbingTest extends JobTestBase {
    private static final String INDEX = "http://api.example/index.php?tp=index";

    /** An IAsync owner that records what the wrapper hands it. */
    private static class Owner implements IAsync {
        final List<ResponseData> replies = new ArrayList<ResponseData>();
        final List<Map<Object, ResponseData>> finished = new ArrayList<Map<Object, ResponseData>>();

        public void onResponse(ResponseData data) {
            replies.add(data);
        }

        public void performRequestFinished() {
        }

        public void allRequestFinished(Map<Object, ResponseData> requestData) {
            finished.add(requestData);
        }

        public IAsync addRequest(com.android.yuu1.model.RequestModel model, Object obj, boolean isPost) {
            return this;
        }

        public void request() {
        }
    }

    private static RequestParams params(String... pairs) {
        RequestParams p = new RequestParams();
        for (int i = 0; i < pairs.length; i += 2) {
            p.addBodyParameter(pairs[i], pairs[i + 1]);
        }
        return p;
    }

    @Test
    public void pagingAsksForTheNextPageAndAppendsIt() throws Exception {
        Owner owner = new Owner();
        RequestWrapper wrapper = new RequestWrapper(owner);
        RequestParams first = params("op", "tuijian", "page", "1");
        wrapper.addRequestPost(Cache.getRequestModel(INDEX, first), first, 1, false, false);
        wrapper.request();
        waitFor("page 1", () -> owner.replies.size() == 1);
        GameBean list = New.parse(owner.replies.get(0).getContent(), GameBean.class);
        assertEquals(10, list.getList().size());
        assertTrue(T.isLoadMore(list.getList().size(), list));

        RequestParams next = DataController.buildLoadMoreUrl(first, list, false);
        int pages = 0;
        for (RequestParams.NameValue nv : next.bodyParams) {
            if ("page".equals(nv.getName())) {
                pages++;
                assertEquals("2", nv.getValue());
            }
        }
        assertEquals("one page field, the next one", 1, pages);
        wrapper.addRequestPost(Cache.getRequestModel(INDEX, next), next, 2, false, false);
        wrapper.request();
        waitFor("page 2", () -> owner.replies.size() == 2);
        GameBean page2 = New.parse(owner.replies.get(1).getContent(), GameBean.class);
        assertFalse(T.isLoadMore(page2.getList().size(), page2));
        DataController.loadMore(list, page2);
        assertEquals(11, list.getList().size());
        assertEquals(2, list.getCurrentPage());
        // Without paging data a full page means there may be more.
        assertTrue(T.isLoadMore(10, new GameBean()));
        assertFalse(T.isLoadMore(3, new GameBean()));
    }

    @Test
    public void badRepliesGiveBeansThatAreNotSuccess() {
        assertFalse(New.parse("<html>502 Bad Gateway</html>", GameBean.class).isSuccess());
        assertFalse(New.parse(null, GameBean.class).isSuccess());
        GiftBagBean gifts = New.parse("{\"state\":\"success\",\"info\":[{\"remain\":\"\",\"btn_status\":\"2\"}]}",
                GiftBagBean.class);
        assertEquals(0, gifts.getInfo().get(0).getRemain());
        assertEquals(2, gifts.getInfo().get(0).getBtn_status());
    }

    @Test
    public void batchFinishesOnceAndAFailedRequestFallsBackToTheCache() throws Exception {
        Owner owner = new Owner();
        RequestWrapper wrapper = new RequestWrapper(owner);
        String[] ops = {"banner", "recommand", "tuijian"};
        for (int i = 0; i < ops.length; i++) {
            RequestParams p = params("op", ops[i], "pos", "1");
            wrapper.addRequestPost(Cache.getRequestModel(INDEX, p), p, i, true, true);
        }
        // The same request again while it is queued is skipped.
        RequestParams again = params("op", "banner", "pos", "1");
        wrapper.addRequestPost(Cache.getRequestModel(INDEX, again), again, 9, true, true);
        wrapper.request();
        waitFor("the batch", () -> owner.finished.size() == 1);
        for (int i = 0; i < 20; i++) {
            idle();
        }
        assertEquals(3, owner.replies.size());
        assertEquals(1, owner.finished.size());
        assertEquals(3, owner.finished.get(0).size());
        String banner = owner.finished.get(0).get(0).getContent();

        // The server is gone: the cached reply stands in for the failed one.
        server.stop();
        RequestParams p = params("op", "banner", "pos", "1");
        RequestModel cached = Cache.getRequestModel(INDEX, p);
        assertEquals(banner, cached.getContent());
        wrapper.addRequestPost(cached, p, 5, true, true);
        wrapper.request();
        waitFor("the failed request", () -> owner.replies.size() == 4);
        IAsync.ResponseData failed = owner.replies.get(3);
        assertFalse(failed.isSucceed());
        assertEquals(banner, failed.getContent());
    }

    @Test
    public void downloadRecordOutlivesTheAppAndRunningOnesArePaused() {
        DownloadModel model = DownloadModel.create("http://dl.gamehub.example/apk/a.apk", "7", "欢乐斗地主",
                "http://img.gamehub.example/game/7.png", "58.2M", "93012", "5.1.2", 8f, "15");
        model.setState(2);
        model.setProgress(40f);
        DatabaseHelper.saveOrUpdate(model);
        // The process dies; a new App starts over the same files.
        App.getInstance().onCreate();
        DownloadModel kept = DatabaseHelper.findById(DownloadModel.class, "7");
        assertNotNull(kept);
        assertEquals(3, kept.getState());
        assertEquals(40f, kept.getProgress(), 0f);
        assertEquals("http://dl.gamehub.example/apk/a.apk", kept.getUrl());
        assertNull(DatabaseHelper.findById(DownloadModel.class, "8"));
    }

    @Test
    public void tagSurvivesAnIntentExtra() {
        Intent intent = new Intent().putExtra("tag", (android.os.Parcelable) Tag.create(3, 4096)).putExtra("s",
                (java.io.Serializable) Tag.create(1, (Object) "x"));
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        Tag tag = copy.getParcelableExtra("tag");
        assertEquals(3, tag.what);
        assertEquals(4096, tag.arg1);
        Tag serialized = (Tag) copy.getSerializableExtra("s");
        assertEquals("x", serialized.obj);
    }

    @Test
    public void quickAdapterPairsKeysWithIdsWhateverTheirLengths() {
        List<Map<String, Object>> rows = New.list();
        Map<String, Object> row = New.map();
        row.put("a", "A");
        row.put("b", 2);
        row.put("c", "unused");
        rows.add(row);
        final List<Integer> boundNull = new ArrayList<Integer>();
        QuickAdapter more = new QuickAdapter(RuntimeEnvironment.getApplication(), rows, R.layout.item_msg_push,
                new String[] {"a", "b", "c"}, new int[] {R.id.tv_title, R.id.tv_content});
        View v = more.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("A", ((TextView) v.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("2", ((TextView) v.findViewById(R.id.tv_content)).getText().toString());

        QuickAdapter fewer = new QuickAdapter(RuntimeEnvironment.getApplication(), rows, R.layout.item_msg_push,
                new String[] {"a"}, new int[] {R.id.tv_title, R.id.tv_check});
        fewer.setViewBinder(new QuickAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View parent, View view, Object data, int position) {
                if (data == null) {
                    boundNull.add(view.getId());
                    ((TextView) view).setText("taken over");
                    return true;
                }
                return false;
            }
        });
        v = fewer.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("A", ((TextView) v.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(1, boundNull.size());
        assertEquals("taken over", ((TextView) v.findViewById(R.id.tv_check)).getText().toString());
    }
}
