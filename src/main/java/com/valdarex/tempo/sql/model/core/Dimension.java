package com.valdarex.tempo.sql.model.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 维度列. group 为 true 时按全部维度列分组; onlyGroup 中的列只参与分组, 不出现在查询列中.
 */
public class Dimension extends Clause {

    private boolean group = true;

    private List<Column> onlyGroup = new ArrayList<Column>();

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public List<Column> getOnlyGroup() {
        return onlyGroup;
    }

    public void setOnlyGroup(List<Column> onlyGroup) {
        this.onlyGroup = onlyGroup;
    }
}
