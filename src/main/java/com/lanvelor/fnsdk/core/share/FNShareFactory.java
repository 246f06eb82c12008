/*
 * Static makers for FNShareItem. Each maker starts from create, which writes the type key, then
 * adds its content keys. FNShare reads these keys: link decides between desc plus link and text,
 * and imagePath makes the share an image share.
 */
package com.lanvelor.fnsdk.core.share;

/**
 * Makes the items to share; type is link, img, txt or txt_img.
 */
public class FNShareFactory {
    private static FNShareItem create(String type) {
        FNShareItem item = new FNShareItem();
        item.add("type", type);
        return item;
    }

    public static FNShareItem createLink(String title, String desc, String link, String thumbPath) {
        // Sets title, desc, link and thumbPath; FNShare sends desc and link as the text, and title
        // as the subject.
        FNShareItem item = create("link");
        item.add("title", title);
        item.add("desc", desc);
        item.add("link", link);
        item.add("thumbPath", thumbPath);
        return item;
    }

    public static FNShareItem createImage(String imagePath) {
        FNShareItem item = create("img");
        item.add("imagePath", imagePath);
        return item;
    }

    public static FNShareItem createText(String text) {
        FNShareItem item = create("txt");
        item.add("text", text);
        return item;
    }

    public static FNShareItem createImageWithText(String imagePath, String text) {
        // Reuses createImage, then replaces type: put overwrites, leaving type txt_img with
        // imagePath and text.
        FNShareItem item = createImage(imagePath);
        item.add("type", "txt_img");
        item.add("text", text);
        return item;
    }
}
