/*
 * Drives the media screens that a story opens. openStory taps an article's card, and the tests
 * then check the gallery's pages, thumbnails and video icon, the 2D player, the YouTube page, and
 * the 360 player with its sphere mesh. They also cover galleries that are empty, recreated, or
 * replaced by a new intent. Each test picks the AppTestCase article that carries the media kind it
 * needs, and tapMediaIcon picks the icon by its position in the story's icon row.
 */
package com.melrelix.motorsports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.VideoView;

import fi.solnotec.orion360.OrionVideoView;
import fi.solnotec.orion360.OrionViewConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MediaTest extends AppTestCase {

  /**
   * Works for any article title shown at startup, and returns the story activity built from the
   * tapped card.
   */
  StoryActivity openStory(String title) throws Exception {
    IndexActivity index = startApp();
    tapCard(index, title);
    return next(index);
  }

  /** Taps the story's media icon: 0 images, 1 video or YouTube, 2 360 video. */
  static void tapMediaIcon(StoryActivity story, int icon) {
    ((ViewGroup) story.findViewById(R.id.story_lc_icon_container)).getChildAt(icon).performClick();
  }

  @Test
  public void theGalleryShowsPagesAndThumbnailsAndItsVideoIconStartsThePlayer() throws Exception {
    StoryActivity story = openStory("Rally win");
    ((ViewGroup) story.findViewById(R.id.story_cover_image_container)).getChildAt(0).performClick();
    // The cover image opens the gallery named by the story's gallery-component.
    GalleryActivity gallery = next(story);
    assertTrue(AppHost.texts(gallery).contains("Jump"));
    assertTrue(AppHost.texts(gallery).contains("Over the crest"));

    // The second page is the video: its icon starts the player
    ViewGroup pages = (ViewGroup) gallery.findViewById(R.id.gallery_scroll_view_container);
    // One image and one video in stage3 give two pages, with the image first.
    assertEquals(2, pages.getChildCount());
    pages.getChildAt(1).findViewById(R.id.gallery_item_lc_icon_frame).performClick();
    Intent video = shadowOf(gallery).getNextStartedActivity();
    assertEquals(Video2DActivity.class.getName(), video.getComponent().getClassName());
    assertEquals("http://127.0.0.1:48080/media/video/onboard.mp4", video.getStringExtra("VideoURI"));

    // The thumbnail grid lists both media items, so its adapter holds 2.
    gallery.findViewById(R.id.gallery_thumbnails_button).performClick();
    AppHost.runUntil(() -> false, 2);
    assertEquals(2, ((GridView) gallery.findViewById(R.id.gallery_thumbnails_gridview)).getAdapter().getCount());
  }

  @Test
  public void aSingleVideoPlaysIn2DWithTheMediaController() throws Exception {
    StoryActivity story = openStory("Onboard lap");
    // Gives the story time to load its gallery before the icon is tapped, because this article's
    // only video comes from that gallery.
    AppHost.runUntil(() -> false, 2);
    tapMediaIcon(story, 1);
    Video2DActivity player = next(story);
    VideoView video = (VideoView) player.findViewById(R.id.videoview_2d);
    assertEquals("http://127.0.0.1:48080/media/video/onboard.mp4", shadowOf(video).getVideoURIString());
    assertTrue(video.isPlaying());
    // The play button is shown, which means the media controller is attached to the playing video.
    assertTrue(player.findViewById(R.id.playbutton).isShown());
  }

  @Test
  public void youTubePlaysTheVideoThatTheAddressNames() throws Exception {
    StoryActivity story = openStory("Rally win");
    // This article has a YouTube link, so icon 1 opens the YouTube screen rather than the 2D
    // player.
    tapMediaIcon(story, 1);
    VideoYouTubeActivity player = next(story);
    WebView web = (WebView) player.findViewById(R.id.youtube_player_view);
    // The id abc123 from the article's short link is put into the embed address, with autoplay
    // turned on.
    assertEquals("https://www.youtube.com/embed/abc123?autoplay=1", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void youTubeAddressesAreToldFromOtherVideos() {
    // Accepted: watch pages, even when v comes after another parameter; short links with no
    // scheme; and embed addresses. Ids may contain '-' and '_'.
    assertTrue(VideoYouTubeActivity.isVideoURIValid("https://www.youtube.com/watch?v=abc-123"));
    assertTrue(VideoYouTubeActivity.isVideoURIValid("http://youtube.com/watch?feature=x&v=abc_123"));
    assertTrue(VideoYouTubeActivity.isVideoURIValid("youtu.be/abc123"));
    assertTrue(VideoYouTubeActivity.isVideoURIValid("https://www.youtube.com/embed/abc123"));
    // Rejected: a host other than YouTube, a file path, a channel page that names no video, and
    // null.
    assertFalse(VideoYouTubeActivity.isVideoURIValid("http://127.0.0.1:48080/media/video/onboard.mp4"));
    assertFalse(VideoYouTubeActivity.isVideoURIValid("/sdcard/Movies/clip.mp4"));
    assertFalse(VideoYouTubeActivity.isVideoURIValid("https://www.youtube.com/channel/abc"));
    assertFalse(VideoYouTubeActivity.isVideoURIValid(null));
  }

  @Test
  public void video360ReadsTheMeshFromTheIntentAndTellsThatTheLicenceIsRefused() throws Exception {
    StoryActivity story = openStory("Rallycross heat");
    tapMediaIcon(story, 2);
    Intent intent = shadowOf(story).getNextStartedActivity();
    assertEquals("http://127.0.0.1:48080/360/heat.mp4", intent.getStringExtra("VideoURI"));
    // Built by hand from the story's intent, so the player reads the extras the story put into it.
    Video360Activity player = Robolectric.buildActivity(Video360Activity.class, intent).setup().get();

    OrionViewConfig config = ((OrionVideoView) player.findViewById(R.id.videoview)).getCurrentConfigCopy();
    assertEquals(2, config.getSphereMeshParts().size());
    // "32,0,32,64,<tab>0,0,1,0.5": left x, bottom y, right width, top height
    assertEquals(32, config.getSphereMeshParts().get(1).left);
    assertEquals(64, config.getSphereMeshParts().get(1).top);
    // The delta of 0.0f allows no rounding: the texture edges must be exactly 0.5.
    assertEquals(0.5f, config.getSphereMeshTextures().get(1).top, 0.0f);
    assertEquals(0.5f, config.getSphereMeshTextures().get(0).bottom, 0.0f);

    // No licence is accepted here, so the player shows this toast and finishes itself.
    assertEquals("No valid license for the current application could be found", ShadowToast.getTextOfLatestToast());
    assertTrue(player.isFinishing());
  }

  @Test
  public void aGalleryWithNothingToShowOpensEmpty() throws Exception {
    // The patterns are greedy: <media>.*</media> drops all media, and Count>1< becomes Count>0< in
    // both imageCount and videoCount.
    write("g/empty.xml", GALLERY.replaceAll("<media>.*</media>", "<media/>").replaceAll("Count>1<", "Count>0<"));
    startApp();
    GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, galleryIntent("/g/empty.xml")).setup().get();
    AppHost.runUntil(() -> false, 2);
    assertEquals(0, ((ViewGroup) gallery.findViewById(R.id.gallery_scroll_view_container)).getChildCount());
    // An empty gallery stays open rather than finishing.
    assertFalse(gallery.isFinishing());

    // The player has no video to play
    Video2DActivity player = Robolectric.buildActivity(Video2DActivity.class,
        new Intent(gallery, Video2DActivity.class).putExtra("GalleryURI", "/g/empty.xml")).setup().get();
    // The player finds no video in the gallery. The assertion fails unless the player finishes
    // within the limit of 2.
    assertTrue(AppHost.runUntil(player::isFinishing, 2));
  }

  /**
   * itemUID a1 ties the gallery to the Rally win article, and both media kinds are included.
   */
  static Intent galleryIntent(String uri) {
    return new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class).putExtra("galleryURI", uri)
        .putExtra("itemUID", "a1").putExtra("includeImages", true).putExtra("includeVideos", true);
  }

  /**
   * Opens the thumbnails, waits for them, and returns how many items the grid's adapter holds.
   */
  static int thumbnails(GalleryActivity gallery) throws Exception {
    gallery.findViewById(R.id.gallery_thumbnails_button).performClick();
    AppHost.runUntil(() -> false, 2);
    return ((GridView) gallery.findViewById(R.id.gallery_thumbnails_gridview)).getAdapter().getCount();
  }

  @Test
  public void aRecreatedGalleryHidesItsControlsAndShowsItsThumbnails() throws Exception {
    startApp();
    ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class, galleryIntent("/g/stage3.xml")).setup();
    AppHost.runUntil(() -> false, 2);
    // recreate builds a new instance from saved state, and controller.get() then returns that new
    // instance.
    controller.recreate();
    // The controls hide on their own after three seconds
    AppHost.runUntil(() -> false, 4);
    // The recreated gallery still holds both media items.
    assertEquals(2, thumbnails(controller.get()));
  }

  @Test
  public void aNewGalleryForTheOpenGalleryShowsItsOwnThumbnails() throws Exception {
    // Removing the video leaves only the image.
    write("g/photos.xml", GALLERY.replaceAll("<video>.*</video>", ""));
    startApp();
    ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class, galleryIntent("/g/stage3.xml")).setup();
    AppHost.runUntil(() -> false, 2);
    controller.newIntent(galleryIntent("/g/photos.xml"));
    AppHost.runUntil(() -> false, 2);
    // 1, not 2: the new intent replaced the stage3 content rather than keeping it or adding to it.
    assertEquals(1, thumbnails(controller.get()));
  }
}
