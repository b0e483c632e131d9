package com.prirovik.common.share;

/**
 * A share target offered on the share view: its label and the package that takes the file.
 */
public class Sharer {
    private int name;
    private String packageName;

    public void setName(int name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
