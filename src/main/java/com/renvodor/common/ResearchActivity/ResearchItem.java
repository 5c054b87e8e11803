/*
 * Describes one research entry as returned by the list request. It is Serializable so that a copy
 * can travel in intent extras, which the activity reads back with getSerializableExtra. Name, URL,
 * extension, image and type are set only through the seven-argument constructor. Status, progress
 * and downloaded size start at 0 or null and are changed through setters as download broadcasts
 * arrive.
 */
package com.renvodor.common.ResearchActivity;

import java.io.Serializable;

/**
 * Research entry data model
 **/

public class ResearchItem implements Serializable {
    private String name;
    private String imageUrl;
    private String extension;
    private String subtitle;
    private String url;
    private String downloadedSize;
    private int progress;
    /**
     * This integer code drives routing: the activity pauses on 1 or 3, opens on 6 and otherwise
     * downloads.
     */
    private int status;
    private String researchId;
    private String type;


    public ResearchItem(){
         }

    /**
     * The parameter order differs from the field order: researchId comes first and subtitle
     * second. Progress, status and size are not set here.
     */
    public ResearchItem(String researchId,String subtitle,String name, String imageUrl, String url, String extension, String type) {

        this.subtitle = subtitle;
        this.name = name;
        this.researchId = researchId;
        this.imageUrl = imageUrl;
        this.url = url;
        this.extension = extension;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getExtension() {
        return extension;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getDownloadedSize(){return downloadedSize;}

    public void setDownloadedSize(String size){downloadedSize=size;}

    public int getProgress(){ return progress;}

    public void setProgress(int value){progress=value;}

    public int getStatus (){return status;}

    public void setStatus(int value){status=value;}

}
