/*
 * Holds one post of the list: its id, good and bad counts, head image, title, text, publish time,
 * area and image URL list. The constructor sets every field, and each field has a getter and
 * setter. The int and most String fields are also public, so callers can read or write them
 * directly as well as through the accessors.
 */
package com.jalvotec.cricle;

import java.util.ArrayList;

public class CricleItemEntity {
    public int publish_id, Say_Good, Say_Bad;
    public String Head_img, title, content, publish_time;
    /**
     * Unlike the public fields, publish_area and imageUrls can be reached only through their
     * getters and setters.
     */
    private String publish_area;
    private ArrayList<String> imageUrls;

    public CricleItemEntity(int publish_id, String Head_img, String title, String content, String publish_time,
                            String publish_area, int Say_Good, int Say_Bad, ArrayList<String> imageUrls) {
        super();
        this.publish_id = publish_id;
        this.Say_Good = Say_Good;
        this.Say_Bad = Say_Bad;
        this.Head_img = Head_img;
        this.title = title;
        this.content = content;
        this.publish_time = publish_time;
        this.publish_area = publish_area;
        // The list is kept by reference, not copied, so later changes made through the caller's
        // reference or through getImageUrls show up in this entity.
        this.imageUrls = imageUrls;
    }

    public int getPublish_id() {
        return publish_id;
    }

    public void setPublish_id(int publish_id) {
        this.publish_id = publish_id;
    }

    public int getSay_Good() {
        return Say_Good;
    }

    public void setSay_Good(int Say_Good) {
        this.Say_Good = Say_Good;
    }

    public int getSay_Bad() {
        return Say_Bad;
    }

    public void setSay_Bad(int Say_Bad) {
        this.Say_Bad = Say_Bad;
    }

    public String getHead_img() {
        return Head_img;
    }

    public void setHead_img(String Head_img) {
        this.Head_img = Head_img;
    }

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

    public String getPublish_time() {
        return publish_time;
    }

    public void setPublish_time(String publish_time) {
        this.publish_time = publish_time;
    }

    public String getPublish_area() {
        return publish_area;
    }

    public void setPublish_area(String publish_area) {
        this.publish_area = publish_area;
    }

    public ArrayList<String> getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(ArrayList<String> imageUrls) {
        this.imageUrls = imageUrls;
    }

    @Override
    public String toString() {
        // Used for logging; the text is labelled ItemEntity and leaves out publish_id.
        return "ItemEntity [Head_img=" + Head_img + ", title=" + title + ", content=" + content + ", publish_time="
                + publish_time + ", publish_area=" + publish_area + ", Say_Good=" + Say_Good + ", Say_Bad=" + Say_Bad +
                ", imageUrls=" + imageUrls + "]";
    }
}
