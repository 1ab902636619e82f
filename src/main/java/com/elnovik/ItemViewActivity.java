/*
 * Shows a swipeable pager of item fragments, one page per item id, where the ids come from intent
 * extras, a deep-link URI's last path segment, or saved state. Selecting a page marks the item
 * read, warms up its custom-tab URL and queues app-index start and end events on a background
 * handler thread. A comment bar posts through CommentsManager, and a listener registered between
 * onStart and onStop turns login results and error codes into dialogs or snackbars. Three native
 * ad managers follow the activity's pause, resume and destroy calls and share one show-ads flag.
 */
package com.elnovik;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import bolts.AppLinks;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.elnovik.fragments.ChooseIdentityDialog;
import com.elnovik.fragments.CommentLoginDialog;
import com.elnovik.fragments.CommentReplyDialog;
import com.elnovik.fragments.CommentTOSDialog;
import com.elnovik.fragments.ItemViewFragment;
import com.elnovik.model.Comment;
import com.elnovik.model.LoginIdentity;
import com.elnovik.model.RelatedItems;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.AppIndexUtils;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.utilities.customtabs.CustomTabActivityHelper;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ItemViewActivity extends ActionBarFragmentActivity implements ItemViewActionListener, NativeAdsManager.INativeAdActivity,
    GoogleApiClient.ConnectionCallbacks {

  private static String TAG = ItemViewActivity.class.getCanonicalName();
  /**
   * One pager page per entry; the adapter's constructor and getCount read its length, so it must
   * be set before initPager runs.
   */
  private long[] ids;
  /**
   * Position of the current page: it starts from the intent, is used as the pager's initial page,
   * and is updated on every page selection.
   */
  private int index;
  private ViewPager mPager;
  private ClusterPagerAdapter mAdapter;
  private boolean isShowingCluster;
  private NativeAdsManager commentsAdsManager;
  private NativeAdsManager itemViewAdsManager;
  private NativeAdsManager fullContentAdsManager;
  /**
   * Registered in onStart and removed in onStop, so its callbacks only reach the activity while it
   * is started.
   */
  private CommentsManager.BaseCommentListener commentsListener = new CommentsManager.BaseCommentListener() {
    @Override public void onLogin(boolean isSilent, boolean isRealLogin, ArrayList<LoginIdentity> identities) {
      Snackbar.make(mPager, R.string.logged_in, Snackbar.LENGTH_LONG).show();
      // Uses the same "CommentLogin" tag that onError uses to show the login dialog, so a
      // successful login closes that dialog.
      Fragment login = getSupportFragmentManager().findFragmentByTag("CommentLogin");
      if (login != null) {
        ((DialogFragment) login).dismiss();
      }
      // A non-empty identity list lets the user pick which identity to comment as; a null or empty
      // list shows only the snackbar.
      if (identities != null && !identities.isEmpty()) {
        ChooseIdentityDialog.newInstance(identities).show(getSupportFragmentManager(), "choose_identity");
      }
    }

    @Override public void onError(int errorCode, Object... params) {
      // Progress is hidden before any branch, so the send button comes back whatever the error
      // code is.
      hideCommentProgress();
      if( errorCode == Constants.Errors.ERROR_TOS_NOT_ACCEPTED){
        CommentTOSDialog dialog = new CommentTOSDialog();
        dialog.show(getSupportFragmentManager(), "tos");
      }else if( errorCode == Constants.Errors.ERROR_NOT_LOGGED_IN ) {
        CommentLoginDialog dialog = new CommentLoginDialog();
        dialog.show(getSupportFragmentManager(), "CommentLogin");
      } else if(errorCode == Constants.Errors.ERROR_USER_BANNED){
        // The ban snackbar is shown only when the first extra parameter is a Long, which is passed
        // to DateTimeUtil.getBanTime for the message text; otherwise this error shows nothing.
        if(params[0] != null && params[0] instanceof Long){
            String banTime = DateTimeUtil.getBanTime((Long) params[0]);
            Snackbar.make(mPager, getString(R.string.banned, banTime), Snackbar.LENGTH_LONG).show();
        }
      }else if(errorCode == Constants.Errors.ERROR_BAD_WORDS){
        Snackbar.make(mPager, getString(R.string.error_bad_words), Snackbar.LENGTH_LONG).show();
      }else{
        Snackbar.make(mPager, R.string.unknown_error, Snackbar.LENGTH_LONG).show();
      }
    }
  };
  private CommentsManager commentsMgr;
  private List<NativeAdsManager> nativeAdsManagers;
  private EditText editComment;
  private ImageView sendComment;
  private ImageView commentAvatar;

  private RelatedItems lastSelectedItem;
  private GoogleApiClient googleClient;
  private AppIndexEventPoster appIndexPoster;
  private boolean isDeepLink;
  private ViewPager.OnPageChangeListener pageChangeListener;
  private ContentLoadingProgressBar mCommentProgressBar;
  private final CustomTabActivityHelper mCustomTabActivityHelper = new CustomTabActivityHelper();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_item_view);

    // Connected in onStart and disconnected in onDestroy; its onConnected callback triggers a page
    // selection for the current page.
    googleClient = new GoogleApiClient.Builder(this)
        .addApi(AppIndex.API).build();
    googleClient.registerConnectionCallbacks(this);
    // The poster starts its own thread inside its constructor, so it can take events straight
    // away.
    appIndexPoster = new AppIndexEventPoster("AppIndexPoster");

    // Called directly so that a VIEW intent's URI is parsed and written back into the
    // "bundle_key_id" extra before the extras below are read.
    onNewIntent(getIntent());

    // Native ad managers for comments, item view and full content
    commentsAdsManager = new NativeAdsManager(this, 2);
    itemViewAdsManager = new NativeAdsManager(this, 3);
    fullContentAdsManager = new NativeAdsManager(this, 4, false);

    commentsMgr= CommentsManager.getInstance(this);

    // Defaults are cluster mode on and page 0 when the extras are missing.
    isShowingCluster = getIntent().getBooleanExtra("bundle_showing_cluster", true);
    index = getIntent().getIntExtra("bundle_index", 0);
    // For a deep link this reads back the single-id array written by onNewIntent; if parsing
    // failed the extra is absent and ids becomes null here.
    ids = getIntent().getLongArrayExtra("bundle_key_id");

    AppBarLayout appBarLayout = findViewById(R.id.appbar);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      appBarLayout.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
    }

    markEngagementsAsSeen(getIntent());

    // Saved state is used only when the intent gave no ids; it must come before initPager, which
    // sizes the adapter from ids.
    if (ids == null && savedInstanceState != null) {
      ids = savedInstanceState.getLongArray("bundle_key_id");
    }

    initPager();

    UIUtils.initToolbar(this, getToolbar(), 0, true);
    setupActionBarItemView();

    ViewCompat.setElevation(getToolbar(), getResources().getDimension(R.dimen.default_elevation));

    Uri facebookAppLinkUrl = AppLinks.getTargetUrlFromInboundIntent(ItemViewActivity.this, getIntent());
    if (facebookAppLinkUrl != null) {
      LogUtils.LOGI(TAG, "Facebooks appLink url = " + facebookAppLinkUrl.toString());
    }

    // When comments are disabled, the comment container is hidden and the comment view fields stay
    // null, which is why the progress and keyboard helpers check for null.
    if(CommentsManager.isEnabled()) {
      editComment = findViewById(R.id.enter_comment);
      sendComment = findViewById(R.id.send_comment);
      mCommentProgressBar = findViewById(R.id.comment_progress);
      commentAvatar = findViewById(R.id.enter_comment_avatar);
      ImageLoader loader = new ImageLoader(this);
      loader.loadUserAvatar(commentAvatar);

      sendComment.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          final String comment = editComment.getText().toString();
          // The comment is checked against the visible item's id; on success, progress replaces
          // the send button until hideCommentProgress runs, for example from the listener's
          // onError.
          if(commentsMgr.isValidComment(comment, getVisibleItem().getItemID())) {
            showCommentProgress();
            commentsMgr.post(comment, getVisibleItem());
          }
        }
      });

      // The button starts disabled, and afterTextChanged keeps it in step with the text: typing
      // "a" enables it, and deleting back to empty disables it again.
      sendComment.setEnabled(false);
      editComment.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override public void afterTextChanged(Editable s) {
          sendComment.setEnabled(s.length() > 0);
        }
      });
    } else {
      findViewById(R.id.enter_comment_container).setVisibility(View.GONE);
    }
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    // Saving ids lets a recreated activity rebuild its pages even when the intent carries no id
    // array.
    outState.putLongArray("bundle_key_id", ids);
    super.onSaveInstanceState(outState);
  }

  private void initPager() {
    mAdapter = new ClusterPagerAdapter(getSupportFragmentManager());
    mPager = findViewById(R.id.item_pager);
    mPager.setAdapter(mAdapter);
    mPager.setCurrentItem(index);
    // A limit of 1 keeps one page on each side of the current one alive, so the adapter's fragment
    // map normally holds only those few positions.
    mPager.setOffscreenPageLimit(1);
  }

  /**
   * Returns the last selected position tracked by the page listener, not a value read from the
   * pager.
   */
  @Override public int currentPagerIndex() {
    return index;
  }

  @Override public void readOnWeb() {
    // The preference defaults to false; when true, the item's URI goes to any app handling
    // ACTION_VIEW, otherwise the item is marked read and opened through the custom tab helper.
    boolean readOnWeb = SharedPreference.readBoolean("externalBrowserEnabled", false);
    if(readOnWeb) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getVisibleItem().getUri()));
      startActivity(intent);
    } else {
      invalidateOptionsMenu();
      RelatedItems visibleItem = getVisibleItem();
      LogUtils.LOGI(TAG, "Visible item is " + visibleItem.getItemID());
      CommonUtilities.markArticleAsRead(ItemViewActivity.this, visibleItem);
      CustomTabActivityHelper.readArticle(ItemViewActivity.this, visibleItem);
    }
  }

  @Override public void onCommentReplyPressed(Comment parent) {
    // The reply dialog gets post data built from the visible item's ids, plus the parent comment
    // being answered.
    CommentReplyDialog.newInstance(CommentPostData.createWithArticleIds(getVisibleItem()),
        parent).show(getSupportFragmentManager(), "CommentReply");
  }

  @Override protected void onDestroy() {
    super.onDestroy();

    // The poster thread is stopped before the client disconnects; each ad manager is null-checked
    // before it is destroyed.
    appIndexPoster.onDestroy();
    googleClient.disconnect();
    googleClient.unregisterConnectionCallbacks(this);

    if( itemViewAdsManager != null ) {
      itemViewAdsManager.onDestroy();
    }

    if( commentsAdsManager != null ) {
      commentsAdsManager.onDestroy();
    }

    if( fullContentAdsManager != null ) {
      fullContentAdsManager.onDestroy();
    }
  }

  @Override protected void onStart() {
    super.onStart();

    // A new listener is made on each onStart and removed in onStop, so only one is attached at a
    // time and onConnected can call it directly.
    pageChangeListener = new ViewPager.OnPageChangeListener() {
      @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override public void onPageSelected(int position) {
        // The index is updated before the item lookup, so currentPagerIndex matches the page even
        // when no fragment is available yet.
        index = position;

        final RelatedItems visibleItem = getVisibleItem();
        // Null when the fragment for this position is not in the adapter's weak map yet or has
        // been collected; nothing is marked or posted then.
        if( visibleItem == null )
          return;

        LogUtils.LOGI(TAG, "Visible item is " + visibleItem.getItemID());
        CommonUtilities.markArticleAsRead(ItemViewActivity.this, visibleItem);
        // Prefetches the URL through the custom tabs service bound in onStart.
        mCustomTabActivityHelper.mayLaunchUrl(Uri.parse(visibleItem.uri), null, null);

        // Post url start for the current item
        appIndexPoster.post(googleClient, visibleItem, lastSelectedItem);
        // Remembered so the next selection ends its index event and onStop can end it; swiping
        // from A to B posts start B, then end A.
        lastSelectedItem = visibleItem;
      }

      @Override public void onPageScrollStateChanged(int state) {

      }
    };
    mPager.addOnPageChangeListener(pageChangeListener);

    // For Google Play Service
    googleClient.connect();
    mCustomTabActivityHelper.bindCustomTabsService(this);

    commentsMgr.addListener(commentsListener);
  }

  @Override protected void onStop() {
    super.onStop();
    commentsMgr.removeListener(commentsListener);
    mPager.removeOnPageChangeListener(pageChangeListener);
    mCustomTabActivityHelper.unbindCustomTabsService(this);
    // The end event for the last shown item is queued on the poster thread, after any pending
    // start events.
    appIndexPoster.postEnd(googleClient, lastSelectedItem);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // For a task root or a deep link there is no earlier screen in the task, so a parent back
        // stack is built; otherwise Up behaves like Back.
        if(isTaskRoot() || isDeepLink){
          Intent upIntent = NavUtils.getParentActivityIntent(this);
          TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
        }else {
          onBackPressed();
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  public ItemViewFragment getCurrentFragment() {
    // Uses the pager's own current position, not index, and returns null when that position has no
    // live fragment in the adapter's map.
    return (ItemViewFragment) mAdapter.getFragment(mPager.getCurrentItem());
  }

  public RelatedItems getVisibleItem() {
    return getCurrentFragment() == null ? null :
        getCurrentFragment().getItem();
  }

  public void hideCommentProgress() {
    if(mCommentProgressBar != null) {
      mCommentProgressBar.hide();
    }
    if(sendComment != null) {
      sendComment.setVisibility(View.VISIBLE);
    }
  }

  private void showCommentProgress() {
    if(mCommentProgressBar != null) {
      mCommentProgressBar.show();
    }
    if(sendComment != null) {
      sendComment.setVisibility(View.GONE);
    }
  }


  /**
   * Clears the typed text as well as focus, so going back throws away an unsent comment.
   */
  public void hideKeyboard(){
    if(editComment != null) {
      editComment.clearFocus();
      editComment.setText("");
      InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(editComment.getWindowToken(), 0);
    }
  }

  @Override public List<NativeAdsManager> getManagers() {
    // Built on the first call and then reused, holding the comments, item-view and full-content
    // managers in that order.
    if( nativeAdsManagers == null ){
      nativeAdsManagers = new ArrayList<>();
      nativeAdsManagers.add(commentsAdsManager);
      nativeAdsManagers.add(itemViewAdsManager);
      nativeAdsManagers.add(fullContentAdsManager);
    }
    return nativeAdsManagers;
  }

  @Override public void onConnected(Bundle bundle) {
    // Posting to the pager runs the call on the UI thread, after work already queued there.
    mPager.post(new Runnable() {
      @Override public void run() {
        // Pages are never reported as selected on first display, so once Play Services connects
        // this fires a synthetic selection of the current page to mark it read and start its app
        // index event.
        pageChangeListener.onPageSelected(mPager.getCurrentItem());
      }
    });
  }

  @Override public void onConnectionSuspended(int i) {

  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override protected void onPause() {
    commentsAdsManager.onPause();
    itemViewAdsManager.onPause();
    if( fullContentAdsManager != null ){
      fullContentAdsManager.onPause();
    }
    super.onPause();
  }

  @Override protected void onResume() {
    commentsAdsManager.onResume();
    itemViewAdsManager.onResume();
    if( fullContentAdsManager != null ){
      fullContentAdsManager.onResume();
    }
    super.onResume();
  }

  @Override protected void initAdManagers() {
    // adsRemovalHelper comes from the base activity; the same flag is applied to each non-null
    // manager.
    final boolean showAds = adsRemovalHelper.showAds();
    if( commentsAdsManager != null ) {
      commentsAdsManager.setCanShowAds(showAds);
    }

    if( itemViewAdsManager != null ) {
      itemViewAdsManager.setCanShowAds(showAds);
    }

    if( fullContentAdsManager != null ){
      fullContentAdsManager.setCanShowAds(showAds);
    }
  }

  @Override protected void onNewIntent(Intent intent){
    String action = intent.getAction();
    Uri data = intent.getData();
    // Only VIEW intents with a URI count as deep links; a URI whose last path segment is "123"
    // gives ids = {123}.
    if(Intent.ACTION_VIEW.equals(action) && data != null){
      isDeepLink = true;
      try {
        ids = new long[]{Long.parseLong(data.getLastPathSegment())};
        intent.putExtra("bundle_key_id", ids);
      }catch(RuntimeException e){
        LogUtils.LOGI(TAG, "Could not parse AppIndex URL");
      }
    }
  }

  @Override public void onBackPressed() {
    // Runs before super so the keyboard and draft are cleared while the activity is still shown.
    hideKeyboard();
    super.onBackPressed();
  }

  /**
   * Runs app-index calls on its own looper thread, one at a time and in the order they were
   * posted.
   */
  class AppIndexEventPoster extends HandlerThread{
    private final Handler handler;

    public Handler getHandler() {
      return handler;
    }

    public AppIndexEventPoster(String name) {
      super(name);
      // The thread must be started before getLooper, which waits until the looper exists, so the
      // handler can be built here.
      this.start();
      Looper looper = this.getLooper();
      handler = new Handler(looper);
    }

    public void onDestroy(){
      // Must be called first!
      handler.removeCallbacksAndMessages(null);
      // From API 18, quitSafely lets messages that are already due finish; older versions use
      // quit, which drops pending messages.
      if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
        this.quitSafely();
      }else{
        this.quit();
      }
    }

    public void post(final GoogleApiClient client, final RelatedItems newItem, final RelatedItems oldItem){
      handler.post(new Runnable() {
        @Override public void run() {
          // Connection is checked when the task runs, not when it is queued, so events posted
          // before onConnected are skipped; failures are only logged.
          if(client.isConnected()){
            try{
              // The new item's start is sent before the old item's end.
              AppIndexUtils.indexStart(client, newItem);
              if(oldItem != null){
                AppIndexUtils.indexEnd(client, oldItem);
              }
            }catch(Exception e){
              LogUtils.LOGW(TAG, "Cannot post app index event");
            }
          }
        }
      });
    }

    public void postEnd(final GoogleApiClient client, final RelatedItems item){
      handler.post(new Runnable() {
        @Override public void run() {
          try{
            if(item != null){
              AppIndexUtils.indexEnd(client, item);
            }
          }catch(Exception e){
            LogUtils.LOGW(TAG, "Cannot post app index event");
          }
        }
      });
    }
  }

  private class ClusterPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Fragments are held by position through weak references, filled in instantiateItem and
     * cleared in destroyItem, so lookups can return null.
     */
    private SparseArray<WeakReference<Fragment>> mFragments;

    public ClusterPagerAdapter(FragmentManager fm) {
      super(fm);
      mFragments = new SparseArray<WeakReference<Fragment>>(ids.length);
    }

    @Override public Fragment getItem(int position) {
      // The comment id extra is used once: whichever page the adapter creates first gets it, the
      // extra is then removed, and later pages get -1.
      long commentId = getIntent().getLongExtra("bundle_comment_id", -1);
      if(commentId != -1) {
        getIntent().removeExtra("bundle_comment_id");
      }

      return ItemViewFragment.getInstance(ids[position],
          isShowingCluster, commentId);
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
      // super may return a fragment restored from saved state rather than a new one from getItem,
      // so the tracked fragment is recorded here.
      Fragment f = (Fragment) super.instantiateItem(container, position);
      mFragments.put(position, new WeakReference<Fragment>(f));
      return f;
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
      mFragments.remove(position);
      super.destroyItem(container, position, object);
    }

    public Fragment getFragment(int position) {
      final WeakReference<Fragment> wr = mFragments.get(position);
      if (wr != null) {
        return wr.get();
      } else {
        return null;
      }
    }

    /**
     * Scans the live fragments in the map, skipping collected ones and any that are not
     * ItemViewFragment, and returns the first whose related id matches, or null.
     */
    public Fragment getFragmentByItemId(long itemId) {
        for (int i = 0; i < mFragments.size(); i++) {
            Fragment f = mFragments.valueAt(i).get();
            if (f != null && f instanceof ItemViewFragment
                && ((ItemViewFragment)f).getRelatedId() == itemId)
                return f;
        }
        
        return null;
    }
    
    @Override public int getCount() {
      // One page per id, so this always matches ids.length.
      return ids.length;
    }
  }
}
