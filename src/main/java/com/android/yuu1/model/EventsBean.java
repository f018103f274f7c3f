/*
 * Holds one home-page "latest events" response: a list of event entries (info) and a list of
 * vote-image entries (tpinfo), each element a nested BaseInfo subclass filled through its setters.
 * The success check and the generic list both look only at info, so a response that has vote
 * entries but no event entries is not a success. EventsInfo keeps several flags as strings and
 * returns them through boolean getters that treat every value except "0" as set.
 */
package com.android.yuu1.model;

import com.android.yuu1.util.New;

import java.util.List;

/**
 * 首页最新活动数据
 */
public class EventsBean extends BaseBean {
    private static final long serialVersionUID = 3018688575332164807L;
    /**
     * Both lists get New.list() values up front instead of the field default of null; a setter can
     * still replace either one with null.
     */
    private List<EventsInfo> info = New.list();
    private List<EventsVoteInfo> tpinfo = New.list();

    public List<EventsVoteInfo> getTpinfo() {
        return tpinfo;
    }

    public void setTpinfo(List<EventsVoteInfo> tpinfo) {
        this.tpinfo = tpinfo;
    }

    public List<EventsInfo> getInfo() {
        return info;
    }

    public void setInfo(List<EventsInfo> info) {
        this.info = info;
    }

    /**
     * Only info is exposed as the generic list; tpinfo is reachable only through getTpinfo.
     */
    @Override
    public List getList() {
        return info;
    }

    /**
     * On top of the base check, info must be non-null and hold at least one entry; the null test
     * runs first so size() is never called on null. tpinfo is ignored, so an empty tpinfo with one
     * event still passes.
     */
    @Override
    public boolean isSuccess() {
        return super.isSuccess() && info != null && info.size() > 0;
    }

    /**
     * 活动图数据
     */
    public static class EventsVoteInfo extends BaseInfo {
        private static final long serialVersionUID = -948080039763911727L;
        /**
         * id : 2
         * tpmc : 我们结婚吧*1
         * count : 29
         * tppic : res/images/vode2locn1-1.jpg
         */

        private String id;
        private String tpmc;
        /**
         * count stays a string, as in the sample value 29 above, so any arithmetic on it needs
         * parsing first.
         */
        private String count;
        private String tppic;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTpmc() {
            return tpmc;
        }

        public void setTpmc(String tpmc) {
            this.tpmc = tpmc;
        }

        public String getCount() {
            return count;
        }

        public void setCount(String count) {
            this.count = count;
        }

        public String getTppic() {
            return tppic;
        }

        public void setTppic(String tppic) {
            this.tppic = tppic;
        }
    }

    /**
     * One event entry: agtype, href, inp and total are ints, and the other fields are strings.
     * Four of those strings (isact, isimg, isopen, usinginp) are read back as booleans.
     */
    public static class EventsInfo extends BaseInfo {
        private static final long serialVersionUID = 667780166276562461L;
        private String id;
        private String aname;
        private String shortname;
        private String apic;
        private String actorder;
        private String bname;
        private String aetime;
        private String content;
        private String cyfs;
        private String expimg;
        private String flag;
        private String glid;
        private String hotpic;
        private int agtype;
        private int href;
        private String isact;
        private String isimg;
        private String isopen;
        private String state;
        private String usinginp;
        private int inp;
        private int total;

        public String getGlid() {
            return glid;
        }

        public void setGlid(String glid) {
            this.glid = glid;
        }

        public int getAgtype() {
            return agtype;
        }

        public void setAgtype(int agtype) {
            this.agtype = agtype;
        }

        public int getHref() {
            return href;
        }

        public void setHref(int href) {
            this.href = href;
        }

        public String getFlag() {
            return flag;
        }

        public void setFlag(String flag) {
            this.flag = flag;
        }

        /**
         * True for any stored value except exactly "0", so "1" and "2" both give true. equals is
         * called on the stored string, so isimg must be set before this is read.
         */
        public boolean getIsimg() {
            return !isimg.equals("0");
        }

        /**
         * Takes the raw string flag while getIsimg returns a boolean, so this property has no
         * String getter.
         */
        public void setIsimg(String isimg) {
            this.isimg = isimg;
        }

        public String getExpimg() {
            return expimg;
        }

        public void setExpimg(String expimg) {
            this.expimg = expimg;
        }

        public int getInp() {
            return inp;
        }

        public void setInp(int inp) {
            this.inp = inp;
        }

        /**
         * Follows the same rule as getIsimg. This flag is separate from the int inp, and neither
         * one changes the other.
         */
        public boolean getUsinginp() {
            return !usinginp.equals("0");
        }

        public void setUsinginp(String usinginp) {
            this.usinginp = usinginp;
        }

        /**
         * Follows the same rule as getIsimg: only "0" reads as false, and the field must already
         * be set.
         */
        public boolean getIsact() {
            return !isact.equals("0");
        }

        public void setIsact(String isact) {
            this.isact = isact;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        /**
         * Follows the same rule as getIsimg: only "0" reads as false, and the field must already
         * be set.
         */
        public boolean getIsopen() {
            return !isopen.equals("0");
        }

        public void setIsopen(String isopen) {
            this.isopen = isopen;
        }

        public String getHotpic() {
            return hotpic;
        }

        public void setHotpic(String hotpic) {
            this.hotpic = hotpic;
        }

        public String getCyfs() {
            return cyfs;
        }

        public void setCyfs(String cyfs) {
            this.cyfs = cyfs;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getAetime() {
            return aetime;
        }

        public void setAetime(String aetime) {
            this.aetime = aetime;
        }

        public String getBname() {
            return bname;
        }

        public void setBname(String bname) {
            this.bname = bname;
        }

        public String getActorder() {
            return actorder;
        }

        public void setActorder(String actorder) {
            this.actorder = actorder;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getAname() {
            return aname;
        }

        public void setAname(String aname) {
            this.aname = aname;
        }

        public String getShortname() {
            return shortname;
        }

        public void setShortname(String shortname) {
            this.shortname = shortname;
        }

        public String getApic() {
            return apic;
        }

        public void setApic(String apic) {
            this.apic = apic;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }
    }
}
