package com.pelretec.panda;

/**
 * One row of a links list: a link, the powered-by row, or an image credit (title or entry).
 */
public class InfoActionItem {

    public enum ActionType {
        URL,
        POWERED_BY,
        IMAGE_CREDIT_TITLE,
        IMAGE_CREDIT
    }

    public String title;
    public String link;
    public Boolean highlight;
    public ActionType actionType;

    public ActionType getActionType() {
        return actionType;
    }
}
