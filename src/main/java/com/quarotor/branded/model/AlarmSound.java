package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

// A sound an alarm can ring with: its name, the address of its file and its place in the list.
@RealmClass
public class AlarmSound extends RealmObject {

    private String name = "";
    private String url = "";
    private int order;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
