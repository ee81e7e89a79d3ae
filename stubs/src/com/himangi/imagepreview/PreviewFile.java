// Stand-in for com.himangi.imagepreview.PreviewFile (himangipatel ImagePreview, not served):
// one image of the preview list, its url and a text shown under it.
package com.himangi.imagepreview;

import java.io.Serializable;

public class PreviewFile implements Serializable {

    private final String imageURL;
    private final String imageDescription;

    public PreviewFile(String imageURL, String imageDescription) {
        this.imageURL = imageURL;
        this.imageDescription = imageDescription;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getImageDescription() {
        return imageDescription;
    }
}
