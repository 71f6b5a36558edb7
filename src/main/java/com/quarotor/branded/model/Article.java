/*
 * Holds one article as a Realm row: its title, url, numeric id, date in two forms, display pieces
 * such as pod header, content, footer and caption, neighbouring-article references, ad and
 * attribution settings, and three boolean flags. The class has no logic of its own, and each field
 * is read and written only through a plain getter and setter pair.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

/**
 * The model class for articles.
 */
@RealmClass
public class Article extends RealmObject
{
    /**
     * date keeps a text form and dateGMT a numeric one; nothing here converts between them, so a
     * writer must set both to keep them in step.
     */
    private String date;
    private long dateGMT;
    private String title;
    private String url;
    @Required
    private String analyticsUrlOverride;
    /**
     * A plain int identifier; no field is declared a primary key, so nothing here enforces that
     * ids are unique.
     */
    private int id;
    private String podContent;
    @Required
    private String podHeader;
    @Required
    private String podHeaderType;
    @Required
    private String caption;
    private String thumbnail;
    /**
     * nextArticle and prevArticle are strings rather than links to other Article rows, so reaching
     * a neighbour takes a separate lookup.
     */
    private String nextArticle;
    private String prevArticle;
    @Required
    private String dfpAdSettings;
    @Required
    private String zergnetId;
    @Required
    private String crossPostAttribution;
    @Required
    private String sponsors;
    @Required
    private String podFooter;
    @Required
    private String facebookAppId;
    @Required
    private String authors;
    /**
     * These boolean flags hold false until a setter changes them.
     */
    private boolean disableInfiniteScroll;
    private boolean disableInArticleAdApp;
    private boolean updatedDate;


    /**
     * Realm needs a public no-argument constructor; this one sets nothing, so each field starts at
     * its Java default.
     */
    public Article()
    {

    }

    public String getDate()
    {
        return date;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public long getDateGMT()
    {
        return dateGMT;
    }

    public void setDateGMT(long dateGMT)
    {
        this.dateGMT = dateGMT;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getAnalyticsUrlOverride()
    {
        return analyticsUrlOverride;
    }

    public void setAnalyticsUrlOverride(String analyticsUrlOverride)
    {
        this.analyticsUrlOverride = analyticsUrlOverride;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getPodContent()
    {
        return podContent;
    }

    public void setPodContent(String podContent)
    {
        this.podContent = podContent;
    }

    public String getPodHeader()
    {
        return podHeader;
    }

    public void setPodHeader(String podHeader)
    {
        this.podHeader = podHeader;
    }

    public String getPodHeaderType()
    {
        return podHeaderType;
    }

    public void setPodHeaderType(String podHeaderType)
    {
        this.podHeaderType = podHeaderType;
    }

    public String getThumbnail()
    {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail)
    {
        this.thumbnail = thumbnail;
    }

    public String getCaption()
    {
        return caption;
    }

    public void setCaption(String caption)
    {
        this.caption = caption;
    }

    public String getPrevArticle()
    {
        return prevArticle;
    }

    public void setPrevArticle(String prevArticle)
    {
        this.prevArticle = prevArticle;
    }

    public String getNextArticle()
    {
        return nextArticle;
    }

    public void setNextArticle(String nextArticle)
    {
        this.nextArticle = nextArticle;
    }

    public String getDfpAdSettings()
    {
        return dfpAdSettings;
    }

    public void setDfpAdSettings(String dfpAdSettings)
    {
        this.dfpAdSettings = dfpAdSettings;
    }

    public String getZergnetId()
    {
        return zergnetId;
    }

    public void setZergnetId(String zergnetId)
    {
        this.zergnetId = zergnetId;
    }

    public String getCrossPostAttribution()
    {
        return crossPostAttribution;
    }

    public void setCrossPostAttribution(String crossPostAttribution)
    {
        this.crossPostAttribution = crossPostAttribution;
    }

    public String getSponsors()
    {
        return sponsors;
    }

    public void setSponsors(String sponsors)
    {
        this.sponsors = sponsors;
    }

    public String getPodFooter()
    {
        return podFooter;
    }

    public void setPodFooter(String podFooter)
    {
        this.podFooter = podFooter;
    }

    public String getFacebookAppId()
    {
        return facebookAppId;
    }

    public void setFacebookAppId(String facebookAppId)
    {
        this.facebookAppId = facebookAppId;
    }

    public String getAuthors()
    {
        return authors;
    }

    public void setAuthors(String authors)
    {
        this.authors = authors;
    }

    public boolean isDisableInfiniteScroll()
    {
        return disableInfiniteScroll;
    }

    public void setDisableInfiniteScroll(boolean disableInfiniteScroll)
    {
        this.disableInfiniteScroll = disableInfiniteScroll;
    }

    public boolean isDisableInArticleAdApp()
    {
        return disableInArticleAdApp;
    }

    public void setDisableInArticleAdApp(boolean disableInArticleAdApp)
    {
        this.disableInArticleAdApp = disableInArticleAdApp;
    }

    /**
     * Despite its name, updatedDate is a true or false flag, not a timestamp.
     */
    public boolean isUpdatedDate()
    {
        return updatedDate;
    }

    public void setUpdatedDate(boolean updatedDate)
    {
        this.updatedDate = updatedDate;
    }
}
