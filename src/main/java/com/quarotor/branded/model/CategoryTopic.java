/*
 * Realm-stored topic with a name, slug, post count and a type code. Name and slug start as empty
 * strings rather than null.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

// A category or tag of the station site, from its topics list.
@RealmClass
public class CategoryTopic extends RealmObject {

    /**
     * The enum itself is never stored. topicType holds a plain int, and this class does no mapping
     * between the two, so callers pick the int that stands for CATEGORY or TAGS.
     */
    public enum TopicType { CATEGORY, TAGS }

    private String name = "";
    private String slug = "";
    private int count;
    private int topicType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getTopicType() {
        return topicType;
    }

    public void setTopicType(int topicType) {
        this.topicType = topicType;
    }
}
