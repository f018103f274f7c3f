/*
 * Stores a push message as one database row: PushReceiver fills title, content and the link's type
 * and id, then saves it. The key is a fresh random UUID per instance, so saveOrUpdate inserts a
 * new row for each push instead of overwriting an earlier one.
 */
package com.android.yuu1.model;

import com.lidroid.xutils.db.annotation.Id;

import java.util.UUID;

/** A push message, stored in the database when it arrives. */
public class MessageModel {

    /** Keys the row; every new message gets its own. */
    @Id
    private String key = UUID.randomUUID().toString();
    private String title;
    private String content;
    /** link type (BaseBean.LINK_TO_*) */
    private String type;
    /** id of the link target */
    private String id;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
