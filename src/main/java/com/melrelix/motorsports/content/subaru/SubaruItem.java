package com.melrelix.motorsports.content.subaru;

import android.text.Html;

import com.melrelix.motorsports.R;
import com.melrelix.motorsports.SubaruApplication;
import com.melrelix.motorsports.content.parser.ContentItem;

import fi.solnotec.log.Logger;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A parsed content item of one Type. Fields start null and the has... methods report whether a
 * value is present. The media URL lists are created only when the first URL is added.
 */
public class SubaruItem extends ContentItem {
    private static final String TAG = "SubaruItem";

    /** Default cover image width for scaled dimensions */
    private static final int DEFAULT_ITEM_IMAGE_WIDTH = 880;

    /** Default cover image height for scaled dimensions */
    private static final int DEFAULT_ITEM_IMAGE_HEIGHT = 550;

    /** Tag prefix for subaru motorsports posts */
    public static final String TAG_PREFIX  = "subaru:motorsports/";

    public enum Type {
        ARTICLE ( "articles" ),
        EVENT ( "events" ),
        CAR ( "cars" ),
        DRIVER ( "drivers" ),
        SPONSOR ( "sponsors" ),
        SHOP ( "shops" ),
        UNKNOWN ( "");

        String title;

        Type(String jsonTitle) {
            title = jsonTitle;
        }

        public String getJsonTitle() {
            return title;
        }

        public static Type fromJsonTitle(String title) {
            for (Type type : Type.values()) {
                // The match is case-insensitive. An empty title maps to UNKNOWN, and a null title
                // throws.
                if (title.equalsIgnoreCase(type.title))
                    return type;
            }
            return UNKNOWN;
        }
    }

    /** ID */
    protected String mID = null;

    protected String mUID = null;

    protected String mTitle = null;

    protected String mTitle2 = null;

    protected Type mItemType = null;

    /** Cover image URL */
    protected String mCoverImageURL = null;

    /** Cover image aspect ratio */
    protected Float mCoverImageAspectRatio = null;

    /** Post Date */
    protected Date mPostDate = null;

    /** Item Creation Date */
    protected Date mCreationDate = null;

    /** Item Modification Date */
    protected Date mModificationDate = null;

    /** Event Start Date */
    protected Date mEventStartDate = null;

    /** Event End Date */
    protected Date mEventEndDate = null;

    /** Event location - city */
    protected String mEventLocationCity = null;

    /** Event location - state */
    protected String mEventLocationState = null;

    /** Event location - country */
    protected String mEventLocationCountry = null;

    /** Summary */
    protected String mSummary = null;

    /** Description */
    protected String mDescription = null;

    protected String mSpecs = null;

    /** Body Text */
    protected CharSequence mBodyText = null;

    /** Car info */
    protected String mCarInfo = null;

    /** Racer number */
    protected Integer mRacerNumber = null;

    /** Gallery XML path */
    protected String mGalleryXMLPath = null;

    /** Media URIs */
    protected ArrayList<String> mURIs = null;

    /** Map of tags, organized as sorted sets of tag suffixes, indexed by tag category */
    protected HashMap<TagCategory, SortedSet<String>> mTags = null;

    /** Related tags */
    protected String[]  mRelatedTags = null;

    /** Cached image path */
    protected String mCachedImagePath = null;

    /** Number of images associated with this item */
    protected int mImageCount = 0;

    /** Number of videos associated with this item */
    protected int mVideoCount = 0;

    protected ArrayList<String> mYoutubeURLs = null;

    protected ArrayList<String> m360VideoURLs = null;


    /**
     * Create a new item to store subaru items
     *
     * @param type type of the item
     */
    public SubaruItem(Type type) {
        // reset() clears mItemType, so the type has to be assigned after it.
        reset();
        mItemType = type;
    }

    /**
     * Reset
     */
    public void reset() {
        mID = null;
        mUID = null;
        mTitle = null;
        mTitle2 = null;
        mCoverImageURL = null;
        mCoverImageAspectRatio = null;
        mItemType = null;
        mPostDate = null;
        mCreationDate = null;
        mModificationDate = null;
        mEventStartDate = null;
        mEventEndDate = null;
        mEventLocationCity = null;
        mEventLocationState =  null;
        mEventLocationCountry = null;
        mSummary = null;
        mDescription = null;
        mSpecs = null;
        mBodyText = null;
        mCarInfo = null;
        mRacerNumber = null;
        mGalleryXMLPath = null;
        mURIs = null;
        // The tag map is recreated rather than set to null, so the tag methods can use it without
        // a null check.
        mTags = new HashMap<TagCategory, SortedSet<String>>();
        mRelatedTags = null;
        mCachedImagePath = null;
        mImageCount = 0;
        mVideoCount = 0;
        mYoutubeURLs = null;
        m360VideoURLs = null;
    }

    /**
     * Get item type
     *
     * @return type
     */
    public Type getItemType() {
        return mItemType;
    }

    /**
     * Set item type
     *
     * @param type item type
     */
    public void setItemType(Type type) {
        mItemType = type;
    }

    /**
     * Check if item has an id.
     *
     * @return true if item has id, false otherwise
     */
    public boolean hasID() {
        return mID != null;
    }

    /**
     * Get ID
     *
     * @return post ID
     */
    public String getID() {
        return mID;
    }

    /**
     * Set post ID
     *
     * @param id post id
     */
    public void setID(String id) {
        mID = id;
    }

    /**
     * Check if item has a unique id.
     *
     * @return true if item has unique id, false otherwise
     */
    public boolean hasUID() {
        return mUID != null;
    }

    /**
     * Get Unique ID
     *
     * @return unique post id
     */
    public String getUID() {
        return mUID;
    }

    /**
     * Set unique post id
     *
     * @param uid post unique id
     */
    public void setUID(String uid) {
        mUID = uid;
    }

    /**
     * Check if item has a title
     *
     * @return true if title exists, false otherwise
     */
    public boolean hasTitle() {
        // An empty title counts as absent.
        return mTitle != null && mTitle.length() > 0;
    }

    /**
     * Check if item has a second title
     *
     * @return true if secondary title exists, false otherwise
     */
    public boolean hasTitle2() {
        return mTitle2 != null && mTitle2.length() > 0;
    }

    /**
     * Get title
     *
     * @return post title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Get secondary title
     *
     * @return secondary title
     */
    public String getTitle2() {
        return mTitle2;
    }

    /**
     * Set title
     *
     * @param title post title
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Set second title
     *
     * @param title post secondary title
     */
    public void setTitle2(String title) {
        mTitle2 = title;
    }

    /**
     * Number of media types associated with post
     *
     * @return count of supported media types associated with post
     */
    public int getMediaTypeCount() {
        // Counts kinds of media, not items, so the result is 0 to 4. Example: 3 images, no videos
        // and 2 YouTube URLs give 2.
        int count = 0;
        if (mImageCount > 0) count++;
        if (mVideoCount > 0) count++;
        if (m360VideoURLs != null && m360VideoURLs.size() > 0) count++;
        if (mYoutubeURLs != null && mYoutubeURLs.size() > 0) count++;
        return count;
    }

    /**
     * Check if item has a cover image path
     *
     * @return true if cover image path exists, false otherwise
     */
    public boolean hasCoverImagePath() {
        // An empty URL counts as absent.
        return mCoverImageURL != null && mCoverImageURL.length() > 0;
    }

    /**
     * Get cover image path
     *
     * @return cover image path
     */
    public String getCoverImagePath() {
        return mCoverImageURL;
    }

    /**
     * Get cover image thumbnail path
     *
     * @return cover image thumbnail path
     */
    public String getCoverImageThumbnailPath() {
        SubaruDatabase db = SubaruApplication.getDatabase();
        String thumbDir = db.getThumbnailDirectory();

        // Two URL shapes are rewritten to the thumbnail directory. "/mp_secondary/" is 14
        // characters long, hence index + 14. With thumbDir "thumbs", ".../img/mp_secondary/a.jpg"
        // becomes ".../img/thumbs/a.jpg". The cover image URL must be set, or indexOf throws.
        int index = mCoverImageURL.indexOf("/mp_secondary/");
        if (index != -1) {
            String dest = mCoverImageURL.substring(0, index) + "/" + thumbDir + "/" +
                    mCoverImageURL.substring(index + 14);
            return dest;
        } else {
            String dest = mCoverImageURL;
            // A segment starting with "/mp_hero_" is replaced whole, up to the next slash.
            // ".../img/mp_hero_wide/a.jpg" becomes ".../img/thumbs/a.jpg". A URL with neither
            // marker, or a hero segment with no later slash, is returned unchanged.
            index = mCoverImageURL.indexOf("/mp_hero_");
            if (index != -1) {
                int endindex = mCoverImageURL.indexOf("/", index + 1);
                if (endindex != -1) {
                    dest = mCoverImageURL.substring(0, index) + "/" + thumbDir + "/" +
                            mCoverImageURL.substring(endindex + 1);
                    return dest;
                }
            }

            return dest;
        }
    }

    /**
     * Set cover image path
     *
     * @param imagePath cover image path
     */
    public void setCoverImagePath(String imagePath) {
        mCoverImageURL = imagePath;
    }

    /**
     * Get number of youtube videos associated with item
     *
     * @return number of youtube videos
     */
    public int getYoutubeVideoCount() {
        return (mYoutubeURLs == null) ? 0 : mYoutubeURLs.size();
    }

    /**
     * Get youtube URL
     *
     * @param index Index of youtube URL in list
     * @return YouTube URL
     */
    public String getYoutubeURL(int index) {
        // An out-of-range index returns null instead of throwing.
        return (mYoutubeURLs == null || index < 0 || index >= mYoutubeURLs.size()) ? null :
                mYoutubeURLs.get(index);
    }

    /**
     * Add youtube URL to list
     *
     * @param url YouTube URL
     */
    public void addYoutubeURL(String url) {
        // Blank URLs are ignored and the stored URL is trimmed. Duplicates are kept.
        if (url == null || url.trim().length() == 0) return;

        if (mYoutubeURLs == null) {
            mYoutubeURLs = new ArrayList<>(1);
        }
        mYoutubeURLs.add(url.trim());
    }

    /**
     * Get number of 360 videos associated with item
     *
     * @return number of 360 videos
     */
    public int get360VideoCount() {
        return (m360VideoURLs == null) ? 0 : m360VideoURLs.size();
    }

    /**
     * Get 360 URL
     *
     * @param index Index of 360 URL in list
     * @return 360 URL
     */
    public String get360VideoURL(int index) {
        return (m360VideoURLs == null || index < 0 || index >= m360VideoURLs.size()) ? null :
                m360VideoURLs.get(index);
    }

    /**
     * Add 360 URL to list
     *
     * @param url 360 URL
     */
    public void add360VideoURL(String url) {
        // Blank URLs are ignored and the stored URL is trimmed. Duplicates are kept.
        if (url == null || url.trim().length() == 0) return;

        if (m360VideoURLs == null) {
            m360VideoURLs = new ArrayList<>(1);
        }
        m360VideoURLs.add(url.trim());
    }

    /**
     * Get cover image aspect ratio if set. Otherwise return default 1.6 ratio.
     *
     * @return float aspect ratio
     */
    public float getCoverImageAspectRatio() {
        // Without a stored ratio this gives 880 / 550 = 1.6.
        return (mCoverImageAspectRatio == null) ?
                (float) DEFAULT_ITEM_IMAGE_WIDTH / (float) DEFAULT_ITEM_IMAGE_HEIGHT :
                mCoverImageAspectRatio.floatValue();
    }

    /**
     * Set cover image aspect ratio
     *
     * @param ratio cover image aspect ratio
     */
    public void setCoverImageAspectRatio(float ratio) {
        mCoverImageAspectRatio = Float.valueOf(ratio);
    }

    /**
     * Check if item has creation date
     *
     * @return true if creation date is set, false otherwise
     */
    public boolean hasCreationDate() {
        return mCreationDate != null;
    }

    /**
     * Get creation date
     *
     * @return creation date
     */
    public Date getCreationDate() {
        return mCreationDate;
    }

    /**
     * Set creation date
     *
     * @param date creation date
     */
    public void setCreationDate(Date date) {
        mCreationDate = date;
    }

    public boolean hasModificationDate() {
        return mModificationDate != null;
    }

    public Date getModificationDate() {
        return mModificationDate;
    }

    public void setModificationDate(Date date) {
        mModificationDate = date;
    }

    /**
     * Check if item has post date
     *
     * @return true if post date is set, false otherwise
     */
    public boolean hasPostDate() {
        return mPostDate != null;
    }

    /**
     * Get post date
     *
     * @return post date
     */
    public Date getPostDate() {
        return mPostDate;
    }

    /**
     * Set post date
     *
     * @param postDate post date
     */
    public void setPostDate(Date postDate) {
        mPostDate = postDate;
    }

    /**
     * Check if item has event start date
     *
     * @return true if event start date is set, false otherwise
     */
    public boolean hasEventStartDate() {
        return mEventStartDate != null;
    }

    /**
     * Get event start date
     *
     * @return event start date
     */
    public Date getEventStartDate() {
        return mEventStartDate;
    }

    /**
     * Set event start date
     *
     * @param eventStartDate event start date
     */
    public void setEventStartDate(Date eventStartDate) {
        mEventStartDate = eventStartDate;
    }

    /**
     * Check if item has event end date
     *
     * @return true if event end date is set, false otherwise
     */
    public boolean hasEventEndDate() {
        return mEventEndDate != null;
    }

    /**
     * Get event end date
     *
     * @return event end date
     */
    public Date getEventEndDate() {
        return mEventEndDate;
    }

    /**
     * Set event end date
     *
     * @param eventEndDate event end date
     */
    public void setEventEndDate(Date eventEndDate) {
        mEventEndDate = eventEndDate;
    }


    /**
     * Check if item has cover date
     *
     * @return true if item has cover date, false otherwise
     */
    public boolean hasCoverDate() {
        return getCoverDate() != null;
    }

    /**
     * Check if item has both start and end date
     *
     * @return true if item has both start and end date, false otherwise
     */
    public boolean hasCoverDateRange() {
        return mEventStartDate != null && mEventEndDate != null;
    }

    /**
     * Returns the date that should be used for displaying the item in the cover list.
     *
     * See getEventYear() for a method that is fail-safe in retrieving a useable year value.
     *
     * @return Post date if exists, otherwise event start date, otherwise creation date, or null if none exist
     */
    public Date getCoverDate() {
        // The post date wins over the event start date, which wins over the creation date.
        return (mPostDate != null) ? mPostDate :
                (mEventStartDate != null) ? mEventStartDate :
                        (mCreationDate != null) ? mCreationDate : null;
    }

    /**
     * Check for existence of event location city
     *
     * @return true if event location city set, otherwise false
     */
    public boolean hasEventLocationCity() {
        return mEventLocationCity != null;
    }

    /**
     * Get event location city
     *
     * @return event location city
     */
    public String getEventLocationCity() {
        return mEventLocationCity;
    }

    /**
     * Set event location city
     *
     * @param eventLocationCity event location city
     */
    public void setEventLocationCity(String eventLocationCity) {
        mEventLocationCity = eventLocationCity;
    }

    /**
     * Check for existence of event location state
     *
     * @return true if event location state set, otherwise false
     */
    public boolean hasEventLocationState() {
        return mEventLocationState != null;
    }

    /**
     * Get event location state
     *
     * @return event location state
     */
    public String getEventLocationState() {
        return mEventLocationState;
    }

    /**
     * Set event location state
     *
     * @param eventLocationState event location state
     */
    public void setEventLocationState(String eventLocationState) {
        mEventLocationState = eventLocationState;
    }


    /**
     * Check for existence of event location country
     *
     * @return true if event location country set, otherwise false
     */
    public boolean hasEventLocationCountry() {
        return mEventLocationCountry != null;
    }

    /**
     * Get event location country
     *
     * @return event location country
     */
    public String getEventLocationCountry() {
        return mEventLocationCountry;
    }

    /**
     * Set event location country
     *
     * @param eventLocationCountry event location country
     */
    public void setEventLocationCountry(String eventLocationCountry) {
        mEventLocationCountry = eventLocationCountry;
    }

    /**
     * Check for existence of summary
     *
     * @return true if summary set, otherwise false
     */
    public boolean hasSummary() {
        return mSummary != null;
    }

    /**
     * Get summary
     *
     * @return Summary
     */
    public String getSummary() {
        return mSummary;
    }

    /**
     * Set summary
     *
     * @param summary post summary
     */
    public void setSummary(String summary) {
        mSummary = summary;
    }

    /**
     * Check for existence of description
     *
     * @return true if description set, otherwise false
     */
    public boolean hasDescription() {
        return mDescription != null;
    }

    /**
     * Get description
     *
     * @return Description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Set description
     *
     * @param description post description
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Check for existence of specs
     *
     * @return true if specs set, otherwise false
     */
    public boolean hasSpecs() {
        return mSpecs != null;
    }

    /**
     * Get specs
     *
     * @return Specs
     */
    public String getSpecs() {
        return mSpecs;
    }

    /**
     * Set specs
     *
     * @param specs post specs
     */
    public void setSpecs(String specs) {
        mSpecs = specs;
    }

    /**
     * Check for existence of body text
     *
     * @return true if body text set, otherwise false
     */
    public boolean hasBodyText() {
        return mBodyText != null;
    }

    /**
     * Get body text as HTML-formatted string.
     *
     * @return Body text with HTML formatting
     */
    public CharSequence getBodyText() {
        return mBodyText;
    }

    /**
     * Set body text for the post
     *
     * @param bodyText post body text
     * @param separator Text markup to put in front of the body text
     */
    public void setBodyText(String bodyText, String separator) {
        mBodyText = createBodyText(bodyText, separator);
    }

    /**
     * Check if item has a gallery XML path
     *
     * @return true if item has gallery XML path, false otherwise
     */
    public boolean hasGalleryXMLPath() {
        return mGalleryXMLPath != null && mGalleryXMLPath.length() > 0;
    }

    /**
     * Get gallery XML path
     *
     * @return gallery XML path
     */
    public String getGalleryXMLPath() {
        return mGalleryXMLPath;
    }

    /**
     * Set gallery XML path
     *
     * @param galleryXMLPath gallery XML path
     */
    public void setGalleryXMLPath(String galleryXMLPath) {
        mGalleryXMLPath = galleryXMLPath;
    }

    /**
     * Check if item has media URI's
     *
     * @return true if item has media URI's, false otherwise
     */
    public boolean hasURIs() {
        return mURIs != null && mURIs.size() > 0;
    }

    /**
     * Get media URI's
     *
     * @return media URI's as strings in an array list
     */
    public ArrayList<String> getURIs() {
        // Returns the stored list itself, not a copy.
        return mURIs;
    }

    /**
     * Set media URI's
     *
     * @param uris media URI's
     */
    public void setURIs(ArrayList<String> uris) {
        mURIs = uris;
    }

    /**
     * Add a tag. Tags of an unknown category are stored under the UNKNOWN category.
     *
     * @param tag tag to add to tag list
     */
    public void addTag(String tag) {
        // Example: "subaru:motorsports/years/2018" is stored as "2018" under YEARS. Tags of no
        // known category are stored whole under UNKNOWN. The TreeSet drops duplicates and keeps
        // suffixes sorted. A null tag throws.
        String tagWithoutPrefix = getTagWithoutPrefix(tag);

        TagCategory tagCategory = TagCategory.fromValue(tagWithoutPrefix);

        tag = getTagSuffix(tagCategory, tagWithoutPrefix);

        // mTags is never null, because reset() always creates a new map.
        SortedSet<String> tagList = mTags.get(tagCategory);
        if (tagList == null) {
            tagList = new TreeSet<>();
            mTags.put(tagCategory, tagList);
        }
        tagList.add(tag);
    }

    /**
     * Check if item has a tag.
     *
     * @param tag Tag to look for
     * @return true if tag found, false otherwise
     */
    public boolean hasTag(String tag) {
        String tagWithoutPrefix = getTagWithoutPrefix(tag);
        TagCategory tagCategory = TagCategory.fromValue(tagWithoutPrefix);
        tag = getTagSuffix(tagCategory, tagWithoutPrefix);
        return hasTag(tagCategory, tag);
    }
    /**
     * Check if item has a tag.
     *
     * @param tagCategory tag category
     * @param tagSuffix tag suffix (tag string with category prefix removed)
     * @return true if tag found, false otherwise
     */
    public boolean hasTag(TagCategory tagCategory, String tagSuffix) {

        SortedSet<String> tags = mTags.get(tagCategory);
        return tags != null ? tags.contains(tagSuffix) : false;
    }

    /**
     * Tests for a particular series tag
     *
     * @param series Event series tag - one of the tags from EventSeriesTag enum
     * @return true if tag matches
     */
    public boolean hasTag(EventSeriesTag series) {
        // For UNKNOWN this looks for an empty suffix, which is present only if a bare "series/"
        // tag was added.
        return hasTag(TagCategory.EVENT_SERIES, series.series);
    }

    /**
     * Tests for a particular media description tag
     *
     * @param mediaDesc Media description tag - one of the tags from MediaDescriptionTag enum
     * @return true if tag matches
     */
    public boolean hasTag(MediaDescriptionTag mediaDesc) {
        return hasTag(TagCategory.MEDIA_DESCRIPTIONS, mediaDesc.mediaDesc);
    }

    /**
     * Check if item has a list of tags (all have to match).
     *
     * @param tagList list of tags
     * @return true if item has all tags, false otherwise
     */
    public boolean hasAllTags(String[] tagList) {
        // An empty list returns true.
        for (String tag : tagList) {
            if (!hasTag(tag)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if item has one or more of a list of tags
     *
     * @param tagList list of tags
     * @return true if item has one or more tags, false otherwise
     */
    public boolean hasOneTag(String[] tagList) {
        // An empty list returns false.
        boolean hasOne = false;
        for (String tag : tagList) {
            if (hasTag(tag)) {
                hasOne = true;
                break;
            }
        }
        return hasOne;
    }

    /**
     * Check if item has one or more of a list of series tags
     *
     * @param seriesList list of series tags
     * @return true if item has one or more tags, false otherwise
     */
    public boolean hasOneTag(EventSeriesTag[] seriesList) {

        boolean hasOne = false;
        for (EventSeriesTag tag : seriesList) {
            if (hasTag(tag)) {
                hasOne = true;
                break;
            }
        }
        return hasOne;
    }

    /**
     * Get tag strings for the given category
     *
     * @param tagCategory category to get tags for
     */
    public Collection<String> getTagSuffixes(TagCategory tagCategory) {
        // Returns the item's own set when one exists, so changes made by the caller alter the
        // item. Otherwise it returns a new empty list that is not stored.
        Collection<String> listTags = mTags.get(tagCategory);

        if (listTags == null) {
            listTags = new ArrayList<>();
        }

        return listTags;
    }

    /**
     * Check if item has relateds tags
     *
     * @return true if item has related tags, false otherwise
     */
    public boolean hasRelatedTags() {
        return mRelatedTags != null && mRelatedTags.length > 0;
    }

    /**
     * Get related tags
     *
     * @return related tags
     */
    public String[] getRelatedTags() {
        return mRelatedTags;
    }

    /**
     * Set related tags
     *
     * @param relatedTags related tags
     */
    public void setRelatedTags(String[] relatedTags) {
        mRelatedTags = relatedTags;
    }

    /**
     * Check if item has a cached image path
     *
     * @return true if item has cached image path, false otherwise
     */
    public boolean hasCachedImagePath() {
        return mCachedImagePath != null;
    }

    /**
     * Get cached image path
     *
     * @return cached image path
     */
    public String getCachedImagePath() {
        return mCachedImagePath;
    }

    /**
     * Set cached image path
     *
     * @param path cached image path
     */
    public void setCachedImagePath(String path) {
        mCachedImagePath = path;
    }

    /**
     * Get count of images
     *
     * @return count of images associated with this item
     */
    public int getImageCount() {
        return mImageCount;
    }

    /**
     * Set image count for this item
     *
     * @param count image count
     */
    public void setImageCount(Integer count) {
        // A null count leaves the previous value in place.
        if (count != null) {
            mImageCount = count.intValue();
        }
    }

    /**
     * Get video count
     *
     * @return count of videos associated with this item
     */
    public int getVideoCount() {
        return mVideoCount;
    }

    /**
     * Set video count for this item
     *
     * @param count video count
     */
    public void setVideoCount(Integer count) {
        // A null count leaves the previous value in place.
        if (count != null) {
            mVideoCount = count.intValue();
        }
    }

    /**
     * Check if racer number is available
     *
     * @return true if racer number available, false otherwise
     */
    public boolean hasRacerNumber() {
        return mRacerNumber != null;
    }

    /**
     * Get racer number
     *
     * @return racer number
     */
    public Integer getRacerNumber() {
        return mRacerNumber;
    }

    /**
     * Set racer number
     *
     * @param num racer number
     */
    public void setRacerNumber(Integer num) {
        mRacerNumber = num;
    }

    /**
     * Check if item has car info
     *
     * @return true if car info exists, false otherwise
     */
    public boolean hasCarInfo() {
        return mCarInfo != null;
    }

    /**
     * Get car info
     *
     * @return car info
     */
    public String getCarInfo() {
        return mCarInfo;
    }

    /**
     * Set car info
     *
     * @param carinfo car info
     */
    public void setCarInfo(String carinfo) {
        mCarInfo = carinfo;
    }

    /**
     * Get year tags from item
     *
     * @return Year tags from item sorted from newest to oldest
     */
    public Collection<Integer> getYearTagsDescending() {
        // Non-numeric year tags are skipped with a warning. The result is never null and is a new
        // list, not the stored set. Example: {"2016", "2018", "abc"} gives [2018, 2016].
        Collection<String> tags = mTags.get(TagCategory.YEARS);
        List<Integer> ymd = null;

        if (tags != null) {
            ymd = new ArrayList<>(tags.size());
            for (String tag : tags) {
                try {
                    ymd.add(Integer.parseInt(tag));
                } catch (NumberFormatException e) {
                    Logger.logW(TAG, "Invalid year tag: " + tag);
                }
            }
            Collections.sort(ymd, new IntegerComparator(false));
        } else {
            ymd = new ArrayList<>();
        }

        return ymd;
    }


    /**
     * Get year tag using the most recent year listed as year tag.
     *
     * @return Integer containing most recent year tag for item, or null if no tags exist
     */
    public Integer getYearTag() {
        Collection<Integer> ymd = getYearTagsDescending();
        // The list is sorted descending, so its first element is the newest year.
        return (ymd == null || ymd.size() == 0) ? null : ymd.iterator().next();
    }


    /**
     * Get event year for a post. Use the event start date first, then event end date, then post date, then creation date.
     * As a final fall-back use the most recent year tag available.
     *
     * @return Integer year for the item
     */
    public Integer getEventYear() {

        // The precedence here differs from getCoverDate, which prefers the post date. This method
        // tries event start, then event end, then post date, then creation date.
        Date eventDate = mEventStartDate;

        if (eventDate == null) {
            eventDate = mEventEndDate;
        }

        if (eventDate == null) {
            eventDate = mPostDate;
        }

        if (eventDate == null) {
            eventDate = mCreationDate;
        }

        Integer year = null;

        // With no date at all, the newest numeric year tag is used. The result is null if there is
        // none of those either.
        if (eventDate == null) {
            year = getYearTag();
        } else {
            // Locale.US keeps the digits ASCII for parseInt. The year is formatted in the default
            // time zone, so a date near New Year can give a different year in another zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.US);
            year = Integer.parseInt(sdf.format(eventDate));
        }

        return year;
    }

    private CharSequence createBodyText(String text, String separator) {

        // A leading "<p>" is moved in front of the separator, so the separator sits inside the
        // first paragraph. Example: "<p>Hello" with separator "<b>By</b> " becomes "<p><b>By</b>
        // Hello". The text must not be null.
        if (text.startsWith("<p>")) {
            text = text.substring(3);
            separator = "<p>" + separator;
        }

        text = separator + text;

        // The HTML is parsed once, when the text is set. getBodyText returns the styled result,
        // not the markup.
        return Html.fromHtml(text);
    }


    /**
     * Get object as a formatted text strings for logging
     *
     * @return text version of object for debug/logging
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            // getDeclaredFields reads only the fields declared by the runtime class, static ones
            // included. Only TAG is skipped, matched case-insensitively. Any reflection error is
            // logged, and the text built so far is returned.
            Field[] fields = this.getClass().getDeclaredFields();
            for (Field field : fields) {
                // Skip the TAG field
                if (field.getName().equalsIgnoreCase("TAG")) continue;
                Object value = field.get(this);
                if (value != null)
                    sb.append(field.getName() + "=" + value.toString() + "\n");
                else
                    sb.append(field.getName() + "= NULL\n");
            }

        } catch (Exception e) {
            Logger.logE(TAG, "Error in printing object SubaruItem", e);
        }
        return sb.toString();
    }

    /**
     * Remove 'subaru:motorsports/' prefix from tag string if present. This is the master prefix
     * used for all tags on subaru motorsports content.
     *
     * @param tag tag to remove prefix from
     * @return tag without prefix
     */
    private static String getTagWithoutPrefix(String tag) {
        // Only one leading prefix is removed, and the check is case-sensitive. A null tag throws.
        return tag.startsWith(TAG_PREFIX) ?
                tag.substring(TAG_PREFIX.length()) :
                tag;
    }

    /**
     * Removes the prefix 'category' string from the tag to give the tag suffix value.<br/>
     * <b>Example:</b><br/>
     * tag = 'media-descriptions/action' --> returns 'action' <br/>
     *
     * @param tagCategory the tag category
     * @param tag the tag with or without the 'category' prefix string at the beginning
     * @return the tag with 'category' prefix removed, or the entire tag unchanged if the category is unknown
     */
    private static String getTagSuffix(TagCategory tagCategory, String tag) {

        // Precondition: the tag starts with the category string, as fromValue guarantees. The
        // suffix is cut by length alone, so "years/2018" under YEARS gives "2018". Passing any
        // other category would cut the wrong characters.
        return (tagCategory != TagCategory.UNKNOWN) ?
                tag.substring(tagCategory.getCategory().length()) :
                tag;
    }


    /**
     * Get all posts from an array that have a given tag. If tag is not a known value nothing is returned.
     *
     * @param postList array of posts to search
     * @param tag tag to look for
     */
    public static Collection<SubaruItem> getItemsWithTag(Collection<SubaruItem> postList, String tag) {
        String tagWithoutPrefix = getTagWithoutPrefix(tag);
        TagCategory tagCategory = TagCategory.fromValue(tagWithoutPrefix);

        List<SubaruItem> posts;
        // Unlike hasTag(String), which can match tags stored under UNKNOWN, an unknown tag here
        // always gives an empty list.
        if (tagCategory != TagCategory.UNKNOWN) {
            String tagSuffix = getTagSuffix(tagCategory, tagWithoutPrefix);
            posts = getItemsWithTag(postList, tagCategory, tagSuffix);
        } else {
            posts = new ArrayList<>();
        }

        return posts;
    }


    /**
     * Get all posts from an array that have all of a list of tags. If an empty string or other unknown
     * tag is specified nothing is returned.
     *
     * @param postList array of posts to search
     * @param tagList list of tags to look for
     */
    public static Collection<SubaruItem> getItemsWithAllTags(Collection<SubaruItem> postList, String[] tagList) {
        Collection<SubaruItem> allPosts = postList;
        // Each pass filters the previous result. An empty tagList returns the input collection
        // itself. A single unknown tag empties the result. The loop stops as soon as nothing is
        // left.
        for (String tag : tagList) {
            if (allPosts.size() <= 0) break;
            allPosts = getItemsWithTag(allPosts, tag);
        }
        return allPosts;
    }


    /**
     * Get all posts from an array that have one or more of a list of tags
     *
     * @param postList array of posts to search
     * @param tagList list of tags to look for
     */
    public static Collection<SubaruItem> getItemsWithOneTag(Collection<SubaruItem> postList, String[] tagList) {
        Collection<SubaruItem> posts = new LinkedList<>();

        for (SubaruItem post : postList) {
            if (post.hasOneTag(tagList)) {
                posts.add(post);
            }
        }

        return posts;
    }

    /**
     * Get all posts from an array that have one or more of a list of series tags
     *
     * @param postList array of posts to search
     * @param seriesList list of series tags to look for
     */
    public static Collection<SubaruItem> getItemsWithOneTag(Collection<SubaruItem> postList, EventSeriesTag[] seriesList) {
        Collection<SubaruItem> posts = new LinkedList<>();

        for (SubaruItem post : postList) {
            if (post.hasOneTag(seriesList)) {
                posts.add(post);
            }
        }

        return posts;
    }


    /**
     * Get all posts from an array of posts that have a given tag
     *
     * @param postList array of posts to search
     * @param tagCategory category for which to look for tag
     * @param tagSuffix tag suffix (tag without 'prefix' string)
     */
    public static List<SubaruItem> getItemsWithTag(Collection<SubaruItem> postList, TagCategory tagCategory, String tagSuffix) {
        LinkedList<SubaruItem> posts = new LinkedList<>();
        // Matches keep their order from postList.
        for (SubaruItem post : postList) {
            if (post.hasTag(tagCategory, tagSuffix)) {
                posts.add(post);
            }
        }
        return posts;

    }

    /**
     * Get all posts from an array that have a year tag (in the years tag tree) that corresponds to the input year.
     *
     * @param postList Array of posts to search
     * @param year Year to match against available year tags for posts
     * @return List of posts with matching tag, or an empty list if none are found
     */
    public static List<SubaruItem> getItemsWithYearTag(Collection<SubaruItem> postList, int year) {
        return getItemsWithTag(postList, TagCategory.YEARS, Integer.toString(year));
    }

    /**
     * Get all posts that have a particular series tag
     *
     * @param postList List of posts to search
     * @param seriesTag Series tag to use
     * @return Collection of posts with series tag
     */
    public static List<SubaruItem> getItemsWithTag(Collection<SubaruItem> postList, EventSeriesTag seriesTag) {
        return getItemsWithTag(postList, TagCategory.EVENT_SERIES, seriesTag.series);
    }

    /**
     * Get all posts that have a particular media description tag
     *
     * @param postList List of posts to search
     * @param mediaTag media tag to use
     * @return Collection of posts with media description tag
     */
    public static List<SubaruItem> getItemsWithTag(Collection<SubaruItem> postList, MediaDescriptionTag mediaTag) {
        return getItemsWithTag(postList, TagCategory.MEDIA_DESCRIPTIONS, mediaTag.mediaDesc);
    }

    /**
     * Get all posts from an array that have a given ID (should only be one but you never know)
     *
     * @param postList List of posts to search
     * @param id String ID to look for
     * @return All posts with matching ID
     */
    public static Collection<SubaruItem> getItemsWithID(Collection<SubaruItem> postList, String id) {
        LinkedList<SubaruItem> posts = new LinkedList<>();
        for (SubaruItem post : postList) {
            // A null id matches nothing, and posts without an id are skipped.
            if (post.hasID() && post.getID().equals(id)) {
                posts.add(post);
            }
        }
        return posts;
    }

    /**
     * Get posts from a collection of posts that do not include any of the posts in a
     * collection of unwantedPosts
     *
     * @param posts List of posts to search
     * @param unwantedPosts Collection of posts that should not be returned
     */
    public static Collection<SubaruItem> getItemsWithout(Collection<SubaruItem> posts,
                                                         Collection<SubaruItem> unwantedPosts) {

        // When none of the unwanted posts is present, the input collection itself is returned, not
        // a copy. Otherwise a new list is returned. Membership uses the items' equals, and
        // removeAll drops every matching occurrence.
        Collection<SubaruItem> result = posts;
        if (unwantedPosts != null && unwantedPosts.size() != 0) {
            boolean nonefound = true;
            for (SubaruItem unwantedPost : unwantedPosts) {
                if (posts.contains(unwantedPost)) {
                    nonefound = false;
                    break;
                }
            }
            if (!nonefound) {
                List<SubaruItem> goodPosts = new ArrayList<>();
                goodPosts.addAll(posts);
                goodPosts.removeAll(unwantedPosts);
                result = goodPosts;
            }
        }
        return result;
    }

    /**
     * Get next upcoming event (uses start date).
     *
     * @param postList List of posts to search
     * @return next upcoming event, or null if there is none
     */
    public static SubaruItem getNextEvent(Collection<SubaruItem> postList) {

        if (postList == null) {
            return null;
        }

        Date now = new Date();

        SubaruItem nextEvent = null;

        for (SubaruItem post : postList) {
            Date eventStart = post.getEventStartDate();
            // An event starting exactly now still counts, since only dates before now are
            // excluded. Using strict after keeps the first encountered of several equal start
            // dates. nextEvent always has a start date, because only posts with one are stored.
            if (eventStart != null && !eventStart.before(now) &&
                    (nextEvent == null || nextEvent.getEventStartDate().after(eventStart))) {
                nextEvent = post;
            }
        }
        return nextEvent;
    }

    /**
     * Sort list of items by cover date, newest to oldest
     *
     * @param postList List of posts to sort
     * @return Sorted list of posts
     */
    public static List<SubaruItem> sortByDate(List<SubaruItem> postList) {

        // Sorts in place and returns the same list that was passed in.
        if (postList.size() > 1) {
            Collections.sort(postList, new DateComparator());
        }

        return postList;
    }
    /** Comparator to compare post dates */
    public static class DateComparator implements Comparator<SubaruItem> {

        @Override
        public int compare(SubaruItem post1, SubaruItem post2) {
            Date date1 = post1.getCoverDate();
            Date date2 = post2.getCoverDate();

            // Date.compareTo gives -1, 0 or 1, so negating it safely puts the newest first. A post
            // without a cover date compares as smaller than a dated one, so undated posts sort
            // ahead of all dated posts.
            int result = (date1 != null && date2 != null) ? date1.compareTo(date2)*-1 :
                    (date1 != null) ? 1 :
                            (date2 != null) ? -1 : 0;
            return result;
        }
    }

    /** Comparator to compare posts of type SHOP */
    public static class ShopComparator implements Comparator<SubaruItem> {

        /**
         * Read once, when the class is initialized. The application instance must therefore exist
         * before the first ShopComparator is created.
         */
        private static final String[] mOrderedShops = SubaruApplication.getInstance().getApplicationContext()
                .getResources().getStringArray(R.array.ordered_shop_items);

        @Override
        public int compare(SubaruItem post1, SubaruItem post2) {

            int post1Index = getItemIndex(post1.getTitle());
            int post2Index = getItemIndex(post2.getTitle());

            // Equal indexes compare as equal, including two unlisted titles. Collections.sort is
            // stable, so such posts keep their input order.
            int result = (post1Index > post2Index) ? 1 :
                    (post2Index > post1Index) ? -1 : 0;

            return result;
        }

        private int getItemIndex(String title) {

            int index = 0;
            // -1 means the title matches no entry, so unlisted posts sort before all listed ones.
            // Matching is by substring, and the first entry the title contains decides the index.
            // An earlier entry contained in a later one therefore shadows it, and a blank entry
            // matches every title. A null title throws.
            int result = -1;
            for (String orderedShop : mOrderedShops) {
                if (title.trim().indexOf(orderedShop.trim()) >= 0) {
                    result = index;
                    break;
                }
                index++;
            }
            return result;
        }
    }

    /** Comparator to compare posts of type SPONSOR */
    public static class SponsorComparator implements Comparator<SubaruItem> {

        /**
         * Read once at class initialization, like the shop order. The application instance must
         * exist before first use.
         */
        private static final String[] mOrderedSponsors = SubaruApplication.getInstance().getApplicationContext()
                .getResources().getStringArray(R.array.ordered_sponsors);

        @Override
        public int compare(SubaruItem post1, SubaruItem post2) {

            int post1Index = getItemIndex(post1.getTitle());
            int post2Index = getItemIndex(post2.getTitle());

            int result = (post1Index > post2Index) ? 1 :
                    (post2Index > post1Index) ? -1 : 0;

            return result;
        }

        /**
         * Same rule as the shop comparator: -1 when unmatched, first contained entry wins.
         */
        private int getItemIndex(String title) {

            int index = 0;
            int result = -1;
            for (String orderedSponsor : mOrderedSponsors) {
                if (title.trim().indexOf(orderedSponsor.trim()) >= 0) {
                    result = index;
                    break;
                }
                index++;
            }
            return result;
        }
    }

    /** Comparator to compare posts of type DRIVER */
    public static class DriverComparator implements Comparator<SubaruItem> {
        /**
         * Read once at class initialization. The application instance must exist before first use.
         */
        private static final String[] mOrderedDrivers = SubaruApplication.getInstance().getApplicationContext()
                .getResources().getStringArray(R.array.ordered_drivers);

        @Override
        public int compare(SubaruItem post1, SubaruItem post2) {

            int post1Index = getItemIndex(post1.getTitle());
            int post2Index = getItemIndex(post2.getTitle());

            int result = (post1Index > post2Index) ? 1 :
                    (post2Index > post1Index) ? -1 : 0;

            return result;
        }

        /**
         * Same rule as the shop comparator: -1 when unmatched, first contained entry wins.
         */
        private int getItemIndex(String title) {

            int index = 0;
            int result = -1;
            for (String orderedDriver : mOrderedDrivers) {
                if (title.trim().indexOf(orderedDriver.trim()) >= 0) {
                    result = index;
                    break;
                }
                index++;
            }
            return result;
        }
    }


    /** Comparator to compare integer years */
    public static class IntegerComparator implements Comparator<Integer> {

        int order;

        /**
         * Passing false gives newest-first order, as getYearTagsDescending uses.
         */
        public IntegerComparator(boolean ascending) {
            if (ascending) {
                order = 1;
            } else {
                order = -1;
            }
        }

        @Override
        public int compare(Integer year1, Integer year2) {
            // Null values throw when unboxed.
            int result = (year1.intValue() > year2.intValue()) ? order*1 :
                    (year1.intValue() < year2.intValue()) ? order*-1 : 0;

            return result;
        }
    }

    /**
     * Sort list of drivers by the configured driver order.
     *
     * @param postList List of drivers to sort
     * @return Sorted list
     */
    public static List<SubaruItem> sortByDriver(List<SubaruItem> postList) {

        // Sorts in place and returns the same list. Skipping lists of zero or one item also avoids
        // initializing DriverComparator, and with it reading its resource array.
        if (postList.size() > 1) {
            Collections.sort(postList, new DriverComparator());
        }

        return postList;
    }

    /**
     * Sort list of sponsors
     *
     * @param postList List of sponsors to sort
     * @return Sorted list
     */
    public static List<SubaruItem> sortBySponsor(List<SubaruItem> postList) {

        // Sorts in place and returns the same list. Lists of zero or one item never load the
        // sponsor order.
        if (postList.size() > 1) {
            Collections.sort(postList, new SponsorComparator());
        }

        return postList;
    }

    /**
     * Sort list of shop items
     *
     * @param postList List of shop items to sort
     * @return Sorted list
     */
    public static List<SubaruItem> sortByShopItem(List<SubaruItem> postList) {

        // Sorts in place and returns the same list. Lists of zero or one item never load the shop
        // order.
        if (postList.size() > 1) {
            Collections.sort(postList, new ShopComparator());
        }

        return postList;
    }

    /**
     * Enumeration to indicate the available event series tags
     */
    public enum EventSeriesTag {
        RALLY("rally"),
        RALLYCROSS("rallycross"),
        UNKNOWN("");

        String series;

        EventSeriesTag(String seriesString) {
            series = seriesString;
        }

        /**
         * Get series tag as a string
         *
         * @return tag as string
         */
        public String getSeries() {
            return series;
        }

        /**
         * Get race tag for category
         *
         * @return tag for race category, or unknown if unknown series
         */
        public TagCategory getRaceTag() {
            // Example: RALLY gives "races-rally/", which is RACES_RALLY. UNKNOWN gives "races-/",
            // which matches no named category, so the result is UNKNOWN.
            return TagCategory.fromValue("races-" + series + "/");
        }

        /**
         * Get full tag with 'subaru:motorsports' prefix
         *
         * @return full tag with prefix included
         */
        public String getFullTag() {
            return TAG_PREFIX + toString();
        }


        @Override
        public String toString() {
            // Example: RALLY gives "series/rally", and getFullTag then gives
            // "subaru:motorsports/series/rally".
            return TagCategory.EVENT_SERIES.getCategory() + series;
        }

        public static EventSeriesTag fromString(String tag) {
            EventSeriesTag series;

            String newsTag = getTagWithoutPrefix(tag);
            TagCategory tagCategory = TagCategory.fromValue(newsTag);
            // The tag is accepted with or without the master prefix. A tag of any other category,
            // or an unknown series name, gives UNKNOWN.
            if (tagCategory == TagCategory.EVENT_SERIES) {
                newsTag = getTagSuffix(tagCategory, newsTag);
                series = UNKNOWN;
                for (EventSeriesTag racenews : EventSeriesTag.values()) {
                    if (racenews.series.equals(newsTag)) {
                        series = racenews;
                        break;
                    }
                }
            } else {
                series = UNKNOWN;
            }
            return series;
        }

        public static String[] toStringArray(EventSeriesTag[] seriesArray) {
            // UNKNOWN becomes the bare "series/".
            String[] tags = new String[seriesArray.length];
            int index = 0;
            for (EventSeriesTag series : seriesArray) {
                tags[index++] = series.toString();
            }
            return tags;
        }

        public static EventSeriesTag[] fromStringArray(String[] tags) {
            // The result has the same length as the input. Unmatched tags become UNKNOWN rather
            // than being dropped.
            EventSeriesTag[] series = new EventSeriesTag[tags.length];
            int index = 0;
            for (String tag : tags) {
                series[index++] = fromString(tag);
            }
            return series;
        }
    }

    /**
     * Enumeration for media description tags.
     */
    public enum MediaDescriptionTag {
        LAUNCH_CONTROL("launch-control"),
        UNKNOWN("");

        String mediaDesc;
        MediaDescriptionTag(String mediaDesc) {
            this.mediaDesc = mediaDesc;
        }

        /**
         * Get full tag with 'subaru:motorsports' prefix
         * @return full tag with prefix included
         */
        public String getFullTag() {
            return TAG_PREFIX + TagCategory.MEDIA_DESCRIPTIONS.getCategory() + mediaDesc;
        }
    }

    /**
     * TagCategory enumeration for categorizing tags.
     */
    public enum TagCategory {
        DRIVERS("drivers/"),
        MEDIA_DESCRIPTIONS("media-descriptions/"),
        MEDIA_TYPES("media-types/"),
        NEWS_TYPES("news-types/"),
        RACES_RALLY("races-rally/"),
        RACES_RALLYCROSS("races-rallycross/"),
        SECTIONS("sections/"),
        EVENT_SERIES("series/"),
        TIMEFRAMES("timeframes/"),
        YEARS("years/"),
        SHOPS("shops/"),
        UNKNOWN("");
        // UNKNOWN has to stay at the end: its empty category matches every tag,
        // and the search returns the first category that matches.

        String category;
        TagCategory(String category) {
            this.category = category;
        }

        /**
         * Get category as a string suitable for use as a prefix when building tags
         * @return category string suitable for prefixing additions to tags
         */
        public String getCategory() {
            return category;
        }

        /**
         * Determine the category of the tag
         *
         * @param tag Tag to get category for
         * @return Category for the tag, or unknown
         */
        public static TagCategory fromValue(String tag) {
            String categoryTag = getTagWithoutPrefix(tag);
            // Every category ends in a slash. So "races-rallycross/x" does not match
            // "races-rally/", and a bare "years" falls to UNKNOWN. The master prefix is stripped
            // here as well, so callers may pass either form.
            for (TagCategory cat : TagCategory.values()) {
                if (categoryTag.startsWith(cat.category)) {
                    return cat;
                }
            }

            return UNKNOWN;
        }
    }
}
