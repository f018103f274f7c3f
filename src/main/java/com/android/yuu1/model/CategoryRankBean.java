/*
 * Reply listing the category tiles; success needs a non-empty list. Each entry's int type selects
 * the category by the codes noted on the field.
 */
package com.android.yuu1.model;

import java.util.List;

/** 分类排行: one entry per category tile */
public class CategoryRankBean extends BaseBean {
    private static final long serialVersionUID = 8124786300469154035L;
    private List<CategoryRankInfo> info;

    public List<CategoryRankInfo> getInfo() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        // A reply with no tiles is treated as a failure, just as a failed base check is.
        return super.isSuccess() && info != null && !info.isEmpty();
    }

    public static class CategoryRankInfo extends BaseInfo {
        private static final long serialVersionUID = -1838250216957296010L;
        /** 0 总排行, 1 即时, 2 回合, 3 策略, 4 休闲, 5 动作 */
        private int type;
        private String total;
        private String icon;

        public int getType() {
            return type;
        }

        public String getTotal() {
            return total;
        }

        public String getIcon() {
            return icon;
        }
    }
}
