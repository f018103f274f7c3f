/*
 * One download as a value passed between the database, the Parcel system and the download service.
 * create fills the fields known from a game listing. State, progress, path, package name and
 * message are set later through setters as the download proceeds. Identity is the url alone:
 * equals and hashCode ignore id and state, so two models with the same url match even at different
 * states. The class is both Parcelable, with a hand-written field order, and Serializable.
 */
package com.android.yuu1.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.yuu1.service.DownloadService;
import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;
import java.util.Objects;

/**
 * A game download, stored in the database keyed by the game id. state: 0 normal, 1 start,
 * 2 loading, 3 stopped, 4 downloaded, 5 failed, 6 installed (see DownloadService).
 */
public class DownloadModel implements Parcelable, Serializable {
    /**
     * Fixed, so Java serialization does not derive a value from the class shape.
     */
    private static final long serialVersionUID = -2417730528516407218L;

    @Id
    private String id;
    private String url;
    private String name;
    private String icon;
    private String size;
    private String downloads;
    private String ver;
    private float score;
    private String integral;
    private int state;
    /** 0 to 100 */
    private float progress;
    private String path;
    private String packageName;
    private String message;

    /**
     * Used by create and by the Parcel creator, which both assign fields after construction.
     */
    public DownloadModel() {
    }

    /**
     * state and progress are left at 0, so a new model maps to the default label in stateToString
     * until the service moves it on.
     */
    public static DownloadModel create(String url, String id, String name, String icon, String size,
            String downloads, String ver, float score, String integral) {
        DownloadModel model = new DownloadModel();
        model.url = url;
        model.id = id;
        model.name = name;
        model.icon = icon;
        model.size = size;
        model.downloads = downloads;
        model.ver = ver;
        model.score = score;
        model.integral = integral;
        return model;
    }

    /**
     * Maps a state code to the action label for its button. State 0 and any unknown code fall to
     * the default download label. For example, 4 (downloaded) gives the install label, and 6
     * (installed) gives the launch label.
     */
    public static String stateToString(int state) {
        switch (state) {
        case DownloadService.STATE_START:
            return "等待下载";
        case DownloadService.STATE_LOADING:
            return "正在下载";
        case DownloadService.STATE_STOP:
            return "暂停";
        case DownloadService.STATE_SUCCESS:
            return "安装";
        case DownloadService.STATE_FAILED:
            return "重新下载";
        case 6:
            return "启动";
        default:
            return "下载";
        }
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getSize() {
        return size;
    }

    public String getDownloads() {
        return downloads;
    }

    public float getScore() {
        return score;
    }

    public String getIntegral() {
        return integral;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** One download per url: the service keys its tasks by url and notifies by hashCode. */
    @Override
    public boolean equals(Object o) {
        // Two models that both lack a url count as equal, and hashCode gives 0 for them.
        return o instanceof DownloadModel && Objects.equals(url, ((DownloadModel) o).url);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(url);
    }

    @Override
    public String toString() {
        // The url, which decides equality, is not printed.
        return "DownloadModel[" + id + "," + name + ",state=" + state + ",path=" + path + "]";
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match createFromParcel exactly; a new field has to be written and read
        // at the same position in both.
        dest.writeString(id);
        dest.writeString(url);
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeString(size);
        dest.writeString(downloads);
        dest.writeString(ver);
        dest.writeFloat(score);
        dest.writeString(integral);
        dest.writeInt(state);
        dest.writeFloat(progress);
        dest.writeString(path);
        dest.writeString(packageName);
        dest.writeString(message);
    }

    /**
     * Reads back in the same order as writeToParcel, so the sequence id, url, name, icon and so on
     * must not drift between the two.
     */
    public static final Parcelable.Creator<DownloadModel> CREATOR = new Parcelable.Creator<DownloadModel>() {
        @Override
        public DownloadModel createFromParcel(Parcel in) {
            DownloadModel model = new DownloadModel();
            model.id = in.readString();
            model.url = in.readString();
            model.name = in.readString();
            model.icon = in.readString();
            model.size = in.readString();
            model.downloads = in.readString();
            model.ver = in.readString();
            model.score = in.readFloat();
            model.integral = in.readString();
            model.state = in.readInt();
            model.progress = in.readFloat();
            model.path = in.readString();
            model.packageName = in.readString();
            model.message = in.readString();
            return model;
        }

        @Override
        public DownloadModel[] newArray(int size) {
            return new DownloadModel[size];
        }
    };
}
