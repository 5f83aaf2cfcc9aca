/*
 * Gives view ids from R.id field names for row and list-item code to look up with findViewById.
 * Each field copies one R.id entry unchanged, and avatarImage copies the same entry as
 * SecondaryViewIds.avatarImage.
 */
package app.res;

import com.briletro.amber.R;

/**
 * Resource id constants.
 */
public final class ViewIds {
    public static final int avatarImage = R.id.avatarImage;
    public static final int chatAvatar = R.id.chatAvatar;
    public static final int chatButton = R.id.chatButton;
    public static final int chatRow = R.id.chatRow;
    public static final int detailsButton = R.id.detailsButton;
    /**
     * Every field keeps the exact R.id name, so renaming an id in a layout breaks the build at
     * that field rather than at the view lookup.
     */
    public static final int entryMenuItem = R.id.entryMenuItem;
    public static final int highlightContainer = R.id.highlightContainer;
    public static final int highlightSubtitle = R.id.highlightSubtitle;
    public static final int highlightTitle = R.id.highlightTitle;
    public static final int lastMessageText = R.id.lastMessageText;
    public static final int listItemContainer = R.id.listItemContainer;
    public static final int listItemText = R.id.listItemText;
    public static final int locationText = R.id.locationText;
    public static final int nameText = R.id.nameText;
    public static final int priceText = R.id.priceText;
    public static final int rateText = R.id.rateText;
    public static final int ratingText = R.id.ratingText;
    public static final int therapistCard = R.id.therapistCard;
    public static final int threadMenuButton = R.id.threadMenuButton;
    public static final int threadRow = R.id.threadRow;
    public static final int threadStatusText = R.id.threadStatusText;
    public static final int threadTitleText = R.id.threadTitleText;
    public static final int timeText = R.id.timeText;
    public static final int unreadCountText = R.id.unreadCountText;
    public static final int verifiedBackground = R.id.verifiedBackground;
    public static final int mindfulnessPlay = R.id.mindfulnessPlay;
    public static final int mindfulnessThumbnail = R.id.mindfulnessThumbnail;
    public static final int mindfulnessTitle = R.id.mindfulnessTitle;
    public static final int ratingBar = R.id.ratingBar;
    public static final int ratingComments = R.id.ratingComments;
    public static final int ratingSubmit = R.id.ratingSubmit;
    /**
     * ReminderListAdapter finds reminderDelete in each reminder_item row and only sets its click
     * listener, so any view type can carry this id.
     */
    public static final int reminderDelete = R.id.reminderDelete;
    /**
     * ReminderListAdapter casts the view found by reminderMessage to TextView; a layout that gives
     * this id to another view type makes that cast throw ClassCastException.
     */
    public static final int reminderMessage = R.id.reminderMessage;
    public static final int reviewName = R.id.reviewName;
    public static final int reviewRating = R.id.reviewRating;
    public static final int reviewText = R.id.reviewText;
    public static final int bookingDate = R.id.bookingDate;
    public static final int bookingLoading = R.id.bookingLoading;
    public static final int slotList = R.id.slotList;
}
