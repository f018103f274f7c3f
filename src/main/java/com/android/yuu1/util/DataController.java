/*
 * buildLoadMoreUrl and loadMore work as a pair on a list screen. The first builds the next page's
 * request from the base params and the bean held so far. The second merges the returned page into
 * that bean, so the following call asks for the page after it. The getClassByLinkTo overloads turn
 * a link type and id into an Intent for the matching screen, and getClassByEvents falls back to
 * the events tab when no screen matches.
 */
package com.android.yuu1.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.yuu1.model.BaseBean;
import com.android.yuu1.model.User;
import com.android.yuu1.ui.EventsDetailsActivity;
import com.android.yuu1.ui.FindDetailActivity;
import com.android.yuu1.ui.GameClassifyDetailActivity;
import com.android.yuu1.ui.GameDetailActivity1;
import com.android.yuu1.ui.GameListActivity;
import com.android.yuu1.ui.GiftBagActivity;
import com.android.yuu1.ui.GiftBagDetailActivity;
import com.android.yuu1.ui.MainActivity;
import com.android.yuu1.ui.PrizeDetailActivity;
import com.lidroid.xutils.http.RequestParams;

import java.io.File;
import java.util.List;
import java.util.Map;

/** Paging of list requests, and the screens that link types (BaseBean.LINK_TO_*) open. */
public class DataController {

    /**
     * A copy of params asking for the page after current's (page 1 when there is none yet); with
     * withUid, the logged-in user's uid goes along.
     */
    public static RequestParams buildLoadMoreUrl(RequestParams params, BaseBean current, boolean withUid) {
        // Built fresh, so the caller's params are never modified; query, body and file parameters
        // are copied over one by one.
        RequestParams next = new RequestParams();
        if (params.getQueryStringParams() != null) {
            for (RequestParams.NameValue nv : params.getQueryStringParams()) {
                next.addQueryStringParameter(nv.getName(), nv.getValue());
            }
        }
        if (params.bodyParams != null) {
            for (RequestParams.NameValue nv : params.bodyParams) {
                // Any old page value is dropped so that the one added below is the only one. With
                // withUid the old uid is dropped too and replaced by the current user's.
                if (!"page".equals(nv.getName()) && !(withUid && "uid".equals(nv.getName()))) {
                    next.addBodyParameter(nv.getName(), nv.getValue());
                }
            }
        }
        if (params.getFileParams() != null) {
            for (Map.Entry<String, File> e : params.getFileParams().entrySet()) {
                // Files are added back as body parameters, the form in which RequestParams takes
                // them.
                next.addBodyParameter(e.getKey(), e.getValue());
            }
        }
        if (withUid) {
            next.addBodyParameter("uid", User.getInstance().getUid());
        }
        // For example, a current bean on page 2 gives page 3, and a null current gives page 1.
        next.addBodyParameter("page", String.valueOf((current == null ? 0 : current.getCurrentPage()) + 1));
        return next;
    }

    /** Appends page's rows to target's and takes over its page, so the next page follows. */
    @SuppressWarnings("unchecked")
    public static void loadMore(BaseBean target, BaseBean page) {
        // Nothing is merged when either bean is null; target stays as it was.
        if (target == null || page == null) {
            return;
        }
        List<Object> rows = target.getList();
        if (rows != null && page.getList() != null) {
            // Rows are appended in place to target's own list, so anything holding that list sees
            // them. A null list on either side skips the append, but the page is still updated.
            rows.addAll(page.getList());
        }
        // Taking the new page number is what makes the next buildLoadMoreUrl ask for the page
        // after this one.
        target.setPage(page.getPage());
    }

    public static Intent getClassByLinkTo(Context context, String linkto, String id) {
        return getClassByLinkTo(context, linkto, id, null);
    }

    /**
     * The screen a link opens, with the extras it reads; null for a type no screen shows (article
     * collections, day recommend) or an unknown one. A custom link's id is the game list's URL.
     */
    public static Intent getClassByLinkTo(Context context, String linkto, String id, String name) {
        // Filled in by the matching branch; it is returned only when some branch has set its
        // class.
        Intent intent = new Intent();
        if (BaseBean.LINK_TO_GAME_DETAIL.equals(linkto)) {
            intent.setClass(context, GameDetailActivity1.class);
            intent.putExtra("id", id);
        } else if (BaseBean.LINK_TO_GIFT_DETAIL.equals(linkto)) {
            intent.setClass(context, GiftBagDetailActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("giftname", name);
        } else if (BaseBean.LINK_TO_ARTICLE_DETAIL.equals(linkto)) {
            intent.setClass(context, PrizeDetailActivity.class);
            intent.putExtra("id", id);
        } else if (BaseBean.LINK_TO_CUSTOM.equals(linkto)) {
            intent.setClass(context, GameListActivity.class);
            intent.putExtra(GameListActivity.KEY_TITLE, name);
            intent.putExtra(GameListActivity.KEY_URL, id);
        } else if (BaseBean.LINK_TO_GIFT_LIST.equals(linkto)) {
            intent.setClass(context, GiftBagActivity.class);
        } else if (BaseBean.LINK_TO_GAME_CATEGORY.equals(linkto)) {
            intent.setClass(context, GameClassifyDetailActivity.class);
            // The category id must be all digits: "12" gives 12, while an empty, null or "a1" id
            // gives 0.
            intent.putExtra("type", !TextUtils.isEmpty(id) && TextUtils.isDigitsOnly(id) ? Integer.parseInt(id) : 0);
            intent.putExtra("title", name);
        } else if (BaseBean.LINK_TO_EVENT_DETAIL.equals(linkto)) {
            intent.setClass(context, EventsDetailsActivity.class);
            intent.putExtra("id", id);
        } else if (BaseBean.LINK_TO_EXPLORE_LIST.equals(linkto)) {
            intent.setClass(context, FindDetailActivity.class);
            intent.putExtra("qid", id);
        } else if (BaseBean.LINK_TO_EVENT_LIST.equals(linkto)) {
            // MainActivity opens the tab index names when it resumes.
            MainActivity.index = String.valueOf(MainActivity.TAB_EVENTS);
            intent.setClass(context, MainActivity.class);
            // CLEAR_TOP together with SINGLE_TOP returns to the running MainActivity and closes
            // the screens above it, instead of starting another instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            return null;
        }
        return intent;
    }

    /** An event's link (href the type, flag the id); the events tab when it opens no screen. */
    public static Intent getClassByEvents(Context context, int href, String flag) {
        // href is converted to a string to match the LINK_TO_* values; no name is passed, so it is
        // null.
        Intent intent = getClassByLinkTo(context, String.valueOf(href), flag);
        // The fallback passes flag, but the events-list branch ignores the id.
        return intent != null ? intent : getClassByLinkTo(context, BaseBean.LINK_TO_EVENT_LIST, flag);
    }
}
