package com.melrelix.motorsports.content.subaru;

import android.content.Context;

import com.melrelix.motorsports.R;
import com.melrelix.motorsports.SubaruApplication;

import fi.solnotec.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * The Class SubaruDatabase keeps various articles, pictures and videos for the
 * application.
 */
public class SubaruDatabase {
	private static final String TAG = "SubaruDatabase";

	private Context mContext;

	private HashMap<SubaruItem.Type, ArrayList<SubaruItem>> mContents;
	/**
	 * Each item is stored here under its UID, its title and its second title, all in one map. A
	 * later put with the same key replaces the earlier item.
	 */
	private HashMap<String, SubaruItem> mContentIndex;
	
	/**
	 * Instantiates a new subaru database.
	 *
	 * @param context The context used for resources
	 */
	public SubaruDatabase(Context context) {
		// Per-type lists are kept here. A type gets an entry only once addCategoryContent runs for
		// it.
		mContents = new HashMap<SubaruItem.Type, ArrayList<SubaruItem>>(5);
		mContentIndex = new HashMap<String, SubaruItem>();

		mContext = context;
	}
	
	/**
	 * Returns filesystem folder name used to store thumbnails
	 *
	 * @return folder name
	 */
	public String getThumbnailDirectory() {
		return mContext.getString(R.string.content_directory_thumbnail);
	}

	/**
	 * Returns filesystem folder name used to store enlarged pictures
	 *
	 * @return folder name
	 */
	public String getEnlargedDirectory() {
		return mContext.getString(R.string.content_directory_enlarged);
	}

	/**
	 * Returns filesystem folder name used to store fullscreen pictures
	 *
	 * @return folder name
	 */
	public String getFullscreenDirectory() {
		return mContext.getString(R.string.content_directory_fullscreen);
	}

	/**
	 * Returns all items by specified type, or empty list if none exist
	 *
	 * @param category content category of items
	 * @return list of items stored into item database
	 */
	public ArrayList<SubaruItem> getItemsWithType(SubaruItem.Type category) {
		if (mContents.containsKey(category)) {
			// This returns the stored list itself, so changes made by the caller change the
			// database. addCategoryContent relies on this when it appends.
			return mContents.get(category);
		} else {
			// A fresh list that is not stored, so adding to it does not create the category.
			return new ArrayList<SubaruItem>();
		}
	}

	/**
	 * Returns an item with the given UID, or null if none matches
	 *
	 * @param uid unique id for item
	 * @return item, or null if none found
	 */
	public SubaruItem getItem(String uid) {
		return mContentIndex.get(uid);
	}
	
	/**
	 * This looks in the same index as getItem. A title that equals another item's UID, or the
	 * reverse, returns whichever item was put last.
	 */
	public SubaruItem getItemByTitle(String title) {
		return mContentIndex.get(title);
	}
	
	/**
	 * The HashSet collapses the up to three index entries per item into one. The order of the
	 * result is undefined.
	 */
	public Collection<SubaruItem> getAllItems() { 
		// Each item is indexed under its UID and both titles
		return new HashSet<SubaruItem>(mContentIndex.values());
	}

	/**
	 * Gets related items to current item using the item's related tags, or
	 * its year and race tags
	 *
	 * @param targetItem the target item
	 * @return collection of items related to the target item
	 */
	public Collection<SubaruItem> getRelatedItems(SubaruItem targetItem) {

		// Items with related tags skip the year search and use only the tag match.
		if (targetItem.hasRelatedTags()) {
			return getRelatedItemsOverride(targetItem);
		}
		
		// Find all items related to the current item
		int minResultCount = mContext.getResources().getInteger(
				R.integer.story_related_item_min_count);

		LinkedList<SubaruItem> matchingArticles = new LinkedList<SubaruItem>();
		LinkedList<SubaruItem> matchingLCs = new LinkedList<SubaruItem>();
		
		// Collect all articles

		Collection<SubaruItem> articles = mContents
				.get(SubaruItem.Type.ARTICLE);
		
		if (targetItem.getItemType() == SubaruItem.Type.ARTICLE) {

			Collection<SubaruItem> events = mContents.get(SubaruItem.Type.EVENT);
			
			// For an article, collect articles, events and Launch Control
			// articles of the same races, going back year by year

			LinkedList<SubaruItem> matchingEvents = new LinkedList<SubaruItem>();

			// See if we find matching items by reducing the years
			Integer year = targetItem.getYearTag();

			if (year != null) {

				// Number of events and Launch Control items to include
				int eventCount = 0;
				int lcCount = 0;

				// The search goes back one year per pass and never looks at 2010 or earlier. A
				// year tag of 2010 or less returns an empty list.
				while (year > 2010) {
	
					// Items collected in earlier passes stay. Each pass only adds the matches from
					// one more, older year.
					List<SubaruItem> yearArticles = SubaruItem.getItemsWithYearTag(articles, year); // Articles tagged with the specified year
					
					List<SubaruItem> yearEvents = SubaruItem.getItemsWithYearTag(events, year);
				
					List<SubaruItem> articlesByTag = new LinkedList<SubaruItem>();
					List<SubaruItem> eventsByTag = new LinkedList<SubaruItem>();
					List<SubaruItem> lcByTag = new LinkedList<SubaruItem>();
					
					// Filter the items by racing series -- currently Rally and RallyCross

					SubaruItem.EventSeriesTag[] raceSeries = { SubaruItem.EventSeriesTag.RALLY, SubaruItem.EventSeriesTag.RALLYCROSS };
					
					for (SubaruItem.EventSeriesTag series : raceSeries) {
						
						// If this item is described for this race series
						if (targetItem.hasTag(series)) {
							
							SubaruItem.TagCategory race = series.getRaceTag();
														
							// Get tags for each race of the series
							for (String stage : targetItem.getTagSuffixes(race)) {
								
								List<SubaruItem> lcTemp;
								List<SubaruItem> temp;

								temp = SubaruItem.getItemsWithTag(yearEvents, race, stage);
								eventsByTag.addAll(temp);
															
								// Launch Control articles are kept apart from other articles
								temp = SubaruItem.getItemsWithTag(yearArticles, race, stage);
								
								lcTemp = SubaruItem.getItemsWithTag(temp, SubaruItem.MediaDescriptionTag.LAUNCH_CONTROL);
								// Launch Control matches are taken out of the article list so they
								// can be capped separately and placed last.
								temp.removeAll(lcTemp);
								
								articlesByTag.addAll(temp);
								lcByTag.addAll(lcTemp);
							}
						}
						
					}
					
					matchingArticles.addAll(articlesByTag);
					matchingEvents.addAll(eventsByTag);
					matchingLCs.addAll(lcByTag);
					
					// The first time any event or Launch Control item is found, one of it is kept.
					if (eventCount == 0 && matchingEvents.size() > 0)
						eventCount = 1;

					if (lcCount == 0 && matchingLCs.size() > 0)
						lcCount = 1;

					// At most one more event and one more Launch Control item are added per year,
					// and only while the total is below the minimum and more are available. With a
					// minimum of 5, 2 articles and 3 events in the first year: eventCount goes 1,
					// then 2, giving a total of 4, so the search moves to the year before.
					if (matchingArticles.size() + eventCount + lcCount < minResultCount
							&& matchingEvents.size() - eventCount > 0) {
						eventCount++;
					}
					
					if (matchingArticles.size() + eventCount + lcCount < minResultCount
							&& matchingLCs.size() - lcCount > 0) {
						lcCount++;
					}

					// All matching articles are kept, so the result can exceed the minimum. Only
					// events and Launch Control items are capped.
					if (matchingArticles.size() + eventCount + lcCount >= minResultCount) {
						break;
					}
					
					year--;
				}

				// Sorting comes before trimming, so removeLast drops the items that sort last
				// under DateComparator.
				Collections.sort(matchingArticles, new SubaruItem.DateComparator());
				Collections.sort(matchingEvents, new SubaruItem.DateComparator());
				Collections.sort(matchingLCs, new SubaruItem.DateComparator());

				while (matchingEvents.size() > eventCount) {
					matchingEvents.removeLast();
				}
				
				while (matchingLCs.size() > lcCount) {
					matchingLCs.removeLast();
				}
				
				// The order is events, then articles, then Launch Control items.
				matchingArticles.addAll(0, matchingEvents);
				matchingArticles.addAll(matchingLCs);
				
				return matchingArticles;
				
			} else {
				// Falls through and returns the empty list.
				Logger.logW(TAG, "Item did not specify event year. UID = "
						+ targetItem.getUID());                   
			}
		} else if (targetItem.getItemType() == SubaruItem.Type.EVENT) {

			// For an event, collect articles and Launch Control articles
			// of the same races in the event's year
			Integer year = targetItem.getEventYear();

			// Events use one year only, with no minimum count. Every match is kept: articles
			// first, then Launch Control items.
			if (year != null) {

				List<SubaruItem> yearArticles = SubaruItem.getItemsWithYearTag(articles, year);

				List<SubaruItem> articlesByTag = new LinkedList<SubaruItem>();
				List<SubaruItem> lcByTag = new LinkedList<SubaruItem>();

				SubaruItem.EventSeriesTag[] raceSeries = { SubaruItem.EventSeriesTag.RALLY, SubaruItem.EventSeriesTag.RALLYCROSS };

				for (SubaruItem.EventSeriesTag series : raceSeries) {

					if (targetItem.hasTag(series)) {

						SubaruItem.TagCategory race = series.getRaceTag();

						for (String stage : targetItem.getTagSuffixes(race)) {

							List<SubaruItem> lcTemp;
							List<SubaruItem> temp;

							temp = SubaruItem.getItemsWithTag(yearArticles, race, stage);

							lcTemp = SubaruItem.getItemsWithTag(temp, SubaruItem.MediaDescriptionTag.LAUNCH_CONTROL);
							temp.removeAll(lcTemp);

							articlesByTag.addAll(temp);
							lcByTag.addAll(lcTemp);
						}
					}
				}

				matchingArticles.addAll(articlesByTag);
				matchingLCs.addAll(lcByTag);

				Collections.sort(matchingArticles, new SubaruItem.DateComparator());
				Collections.sort(matchingLCs, new SubaruItem.DateComparator());

				matchingArticles.addAll(matchingLCs);

				return matchingArticles;

			} else {
				Logger.logW(TAG, "Item did not specify event year. UID = "
						+ targetItem.getUID());
			}
		}

		// Reached for item types other than article and event, and for items with no year.
		return new LinkedList<SubaruItem>();

	}
	
	/**
	 * Used when the target has related tags. It returns at most one event of the target's year and
	 * races, followed by every article that carries all of the target's related tags.
	 */
	public Collection<SubaruItem> getRelatedItemsOverride(SubaruItem targetItem) {
		
		List<SubaruItem> primary = new LinkedList<SubaruItem>();
		
		LinkedList<SubaruItem> matchingEvents = new LinkedList<SubaruItem>();

		Integer year = targetItem.getYearTag();

		if (year != null) {

			// Reads from the application's database instance, not from this object.
			Collection<SubaruItem> events = SubaruApplication.getDatabase().getItemsWithType(SubaruItem.Type.EVENT);

			// With no year tag, no event is added and only the tag-matched articles are returned.
			List<SubaruItem> yearEvents = SubaruItem.getItemsWithYearTag(events, year);

			SubaruItem.EventSeriesTag[] raceSeries = { SubaruItem.EventSeriesTag.RALLY, SubaruItem.EventSeriesTag.RALLYCROSS };
			
			for (SubaruItem.EventSeriesTag series : raceSeries) {
				
				// If this item is described for this race series
				if (targetItem.hasTag(series)) {
					
					SubaruItem.TagCategory race = series.getRaceTag();
												
					// Get tags for each race of the series
					for (String stage : targetItem.getTagSuffixes(race)) {
						
						List<SubaruItem> temp;

						temp = SubaruItem.getItemsWithTag(yearEvents, race, stage);
						// The order follows the series order, RALLY then RALLYCROSS, and then the
						// stage order. The event kept below is the first one in this order, with
						// no date sort.
						matchingEvents.addAll(temp);
					}
				}
			}
		}

		//	Get related articles
		
		Collection<SubaruItem> articles = SubaruApplication.getDatabase().getItemsWithType(SubaruItem.Type.ARTICLE);
		
		articles = SubaruItem.getItemsWithAllTags(articles, targetItem.getRelatedTags());

		// Only the first matching event is included
		if (matchingEvents.size() > 0)
			primary.add(matchingEvents.get(0));
		
		primary.addAll(articles);
		
		return primary;
	}

	/**
	 * Clears all items in the item database
	 */
	public void clearAllItems() {
		// Remove items per category
		mContents.clear();

		// Clear the content index
		mContentIndex.clear();
	}

	/**
	 * Adds a group of items into the item database
	 *
	 * @param newcontents the newcontents
	 * @param category    content category of items
	 * @param sort        whether to sort the category content
	 */
	public void addCategoryContent(ArrayList<SubaruItem> newcontents,
			SubaruItem.Type category, boolean sort) {
		// Make sure we received items
		if (newcontents == null) {
			// Null is ignored. An empty list still creates the category.
			return;
		}

		// Add items to the category content
		if (mContents.containsKey(category)) {
			// The new items are appended to the stored list in place, and the whole list is sorted
			// again.
			ArrayList<SubaruItem> contents = getItemsWithType(category);
			contents.addAll(newcontents);
			
			if (sort) {
				if (category == SubaruItem.Type.DRIVER) {
					SubaruItem.sortByDriver(contents);
				} else if (category == SubaruItem.Type.SPONSOR) {
					SubaruItem.sortBySponsor(contents);
				} else if (category == SubaruItem.Type.SHOP) {
					SubaruItem.sortByShopItem(contents);
				} else {
					SubaruItem.sortByDate(contents);
				}
			}
			
		} else {
			
			if (sort) {
				if (category == SubaruItem.Type.DRIVER) {
					SubaruItem.sortByDriver(newcontents);
				} else if (category == SubaruItem.Type.SPONSOR) {
					SubaruItem.sortBySponsor(newcontents);
				} else if (category == SubaruItem.Type.SHOP) {
					SubaruItem.sortByShopItem(newcontents);
				} else {
					SubaruItem.sortByDate(newcontents);
				}
			}
			
			// The caller's list object becomes the stored list for this category.
			mContents.put(category, newcontents);
		}

		// Add items to the content index
		for (SubaruItem item : newcontents) {
			// Existing index entries with the same UID or title are replaced by the new item.
			mContentIndex.put(item.getUID(), item);
			mContentIndex.put(item.getTitle(), item);
			mContentIndex.put(item.getTitle2(), item);
		}
	}

	/**
	 * Clears content for specified type
	 *
	 * @param category content category of items
	 */
	public void clearCategoryContent(SubaruItem.Type category) {
		// Remove entries from UID and title index
		if (mContents.containsKey(category)) {
			for (SubaruItem item : mContents.get(category)) {
				// All three keys are removed, matching the three puts in addCategoryContent.
				mContentIndex.remove(item.getUID());
				mContentIndex.remove(item.getTitle());
				mContentIndex.remove(item.getTitle2());
			}
		}

		// Remove the category content
		mContents.remove(category);
	}
	
}
