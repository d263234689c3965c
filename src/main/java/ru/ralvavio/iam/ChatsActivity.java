/*
 * Shows the user's chats as swipeable pages, one OneUserChatFragment per conversation partner,
 * with a title indicator above them. onCreate asks the Api for the chat list. Its callback builds
 * the adapter, picks the starting page from saved state or the userId extra, and then refreshes
 * the partners' profiles. The users list is shared by the adapter, the page listener, the menu and
 * the event handlers, so each of them indexes it with the pager's current item. Deleting a chat is
 * done in two steps: deleteItem records the position, the indicator moves to a neighbouring page,
 * and onPageSelected then removes the entry.
 */
package ru.ralvavio.iam;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.events.MessagesArrivedEvent;
import ru.ralvavio.iam.events.UserRemovedEvent;
import ru.ralvavio.iam.events.UsersChangedEvent;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.FontsHelper;
import ru.ralvavio.iam.helpers.JsonHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.NameHelper;
import ru.ralvavio.iam.helpers.Notifications;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.ShowcaseHelper;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.widget.RalvaVioTitlePageIndicator;

public class ChatsActivity extends IamActivity {
    /**
     * Request code of the application menu (ActionBar menu item)
     */
    private static final int APP_MENU_DIALOG = 1;
    private static final String EXTRA_USER_ID = "userId";
    private static final String EXTRA_FROM_MESSAGES_ACTIVITY = "fromMessagesActivity";
    private MyAdapter mAdapter;
    private RalvaVioTitlePageIndicator mIndicator;
    /**
     * Page whose fragment loads messages while loadOnlyFirstFragment is set; -1 matches no page.
     */
    private int firstFragmentPosition;
    private List<User> users;
    /**
     * While true, getItem creates fragments that load nothing except the one at
     * firstFragmentPosition; firstFragmentLoaded clears it and loads the rest.
     */
    private boolean loadOnlyFirstFragment;
    ActionMode mActionMode;
    /**
     * Position of a chat waiting to be removed from users on the next page change; -1 when none is
     * pending.
     */
    private int deleteItem = -1;
    private ViewPager mPager;
    /**
     * Идет ли сейчас отправка сообщений.
     */
    private boolean mSendingMessages = false;

    /**
     * Есть ли новые сообщения, которые надо переслать, когда закончится текущая пересылка.
     */
    private boolean haveNewMessages = false;

    @Inject
    private Api api;

    /**
     * Builds the extras read by onCreate and onKeyDown: userId chooses the opening chat, and
     * fromMessagesActivity makes Back return to MessagesActivity.
     */
    public static Bundle getIntentExtras(String userId, boolean fromMessagesActivity) {
        Bundle data = new Bundle();
        data.putSerializable(EXTRA_USER_ID, userId);
        data.putBoolean(EXTRA_FROM_MESSAGES_ACTIVITY, fromMessagesActivity);

        return data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView, otherwise
        // the progress spinner cannot be enabled.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chats_activity);
        // The showcase hint is shown only while the "showcase6" key is absent from Prefs.
        if (!Prefs.containsKey("showcase6")) {
            ShowcaseHelper mShowcase = new ShowcaseHelper(this, 6);
            mShowcase.show();
        }
        FlurryAgent.logEvent("Users", AppUtils.getFlurryMap("Features", "Chat"));
        FlurryAgent.logEvent("I-Am", AppUtils.getFlurryMap("Features", "Chat"));
        /*
         * Если еще не приняли лицензионное соглашение, запихиваем туда
         */
        if (!Prefs.getBooleanProperty("license_agreement_accept")) {
            Intent intent = new Intent(this, LicenseAgreementActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        // The spinner stays visible until the chat list callback turns it off.
        setSupportProgressBarIndeterminateVisibility(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayUseLogoEnabled(true);
        mPager = (ViewPager) findViewById(R.id.pager);
        // One page on each side stays alive, so at most three chat fragments exist at once, which
        // matches the three-entry fragment cache in MyAdapter.
        mPager.setOffscreenPageLimit(1);
        mIndicator = (RalvaVioTitlePageIndicator) findViewById(R.id.indicator);
        mIndicator.setTypeface(FontsHelper.robotoBold());
        // A position saved by onSaveInstanceState takes priority over the userId extra inside
        // loadUsersList; -1 means nothing was saved.
        int position = -1;
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position", -1);
        }
        if (getIntent() != null && getIntent().getExtras() != null) {
            loadUsersList(getIntent().getExtras().getString(EXTRA_USER_ID), position);
        } else {
            loadUsersList(null, position);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", mPager.getCurrentItem());
    }

    @Override
    protected void onPause() {
        super.onPause();

        LogHelper.d("-TAG-", "setChatCurrentUser ChatsActivity onPause null");
        api.setChatCurrentUser(null);
    }

    /**
     * Requests the chat list and, once it arrives, wires the pager, indicator and page listener,
     * then fetches full profiles. An empty list closes the activity. A null result leaves the
     * screen empty, with only the spinner hidden.
     */
    private void loadUsersList(String userId, final int position) {
        // Получаем список чатов
        api.getChatsList(userId, new ApiCallbackWithCodesProcessing<List<User>>(getSupportFragmentManager()) {
            @Override
            public void callback(ApiResult<List<User>> result) {
                setSupportProgressBarIndeterminateVisibility(false);
                if (result.result != null) {
                    if (result.result.isEmpty()) {
                        // Чатов нет - закрываемся
                        finish();
                    } else {
                        users = result.result;

                        sortUsers();

                        // First-only loading starts here; the opening fragment later calls
                        // firstFragmentLoaded to release the other pages.
                        loadOnlyFirstFragment = true;
                        mAdapter = new MyAdapter(getSupportFragmentManager());
                        // With -1 here, any fragment that setAdapter creates in first-only mode is
                        // told not to load.
                        firstFragmentPosition = -1;
                        mPager.setAdapter(mAdapter);
                        mIndicator.setViewPager(mPager);
                        // Default start page; it is replaced below by the saved position or the
                        // position of the requested user.
                        firstFragmentPosition = 0;
                        // позиция сохранена. надо переключиться на нее.
                        if (position > -1) {
                            firstFragmentPosition = position;
                            mPager.setCurrentItem(position);
                        } // переход к конкретному собеседнику
                        else if (userId != null) {
                            // Linear search for the requested user; when no id matches, pos ends
                            // equal to users.size(). For example, with three users and no match,
                            // pos is 3 and the else branch runs.
                            int pos = 0;
                            for (User user : users) {
                                if (user.id.equals(userId)) {
                                    break;
                                }

                                pos++;
                            }

                            // Заход через конкретное сообщение
                            if (pos < users.size()) {
                                firstFragmentPosition = pos;
                                mIndicator.setCurrentItem(pos);
                                api.markUserMessagesRead(users.get(pos).id, null);
                            } else {
                                // The requested user was not found, so the first chat, which the
                                // pager shows by default, is marked read instead.
                                api.markUserMessagesRead(users.get(0).id, null);
                            }
                        }
                        // Since getItemPosition returns POSITION_NONE, this recreates the
                        // fragments, so getItem runs again with the final firstFragmentPosition.
                        mAdapter.notifyDataSetChanged();
                        // The listener is attached only after the start page is chosen, so the
                        // initial jump does not trigger the deletion or read-marking logic below.
                        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageSelected(int position) {
                                ChatsActivity.this.invalidateOptionsMenu();
                                if (mActionMode != null) {
                                    mActionMode.finish();
                                }
                                User user = users.get(position);
                                api.setChatCurrentUser(user.id);
                                LogHelper.d("-TAG-", "setChatCurrentUser ChatsActivity onPause [" + user.id + "]");

                                api.markUserMessagesRead(user.id, null);
                                LogHelper.i("-TAG-", "onPageSelected = " + position);
                                // удаление чата
                                if (deleteItem > -1) {
                                    // The pending deletion is applied only after the pager has
                                    // moved away from the deleted page, so the page being removed
                                    // is never the one on screen.
                                    int removed = deleteItem;
                                    users.remove(deleteItem);
                                    deleteItem = -1;
                                    mAdapter.notifyDataSetChanged();
                                    // Removing an entry before the current page shifts every later
                                    // index down by one. For example, deleting A from [A,B,C]
                                    // selects page 1 (B); after removal the list is [B,C], and B
                                    // is now at 0, so the pager moves there without animation.
                                    if (removed < position) {
                                        mPager.setCurrentItem(position - 1, false);
                                    }
                                }
                                // Убираем клавиатуру
                                InputMethodManager imm = (InputMethodManager) getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                EditText et = (EditText) findViewById(R.id.etNewMessage);
                                if (et != null) {
                                    imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                                }

                                // Отмечаем сообщения текущего собеседника прочитанными
                                api.markUserMessagesRead(users.get(mPager.getCurrentItem()).id,
                                        new ApiCallback<Boolean>() {
                                            @Override
                                            public void callback(ApiResult<Boolean> result) {
                                                // Обновляем меню при успехе
                                                if (result.result) {
                                                    ChatsActivity.this.invalidateOptionsMenu();
                                                }
                                            }
                                        });
                            }

                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {
                            }
                        });
                        // The first page change is not reported through the listener, so the menu
                        // and the server's current-chat user are set here for the opening page.
                        ChatsActivity.this.invalidateOptionsMenu();
                        String id = users.get(mPager.getCurrentItem()).id;
                        api.setChatCurrentUser(id);
                        LogHelper.d("-TAG-", "setChatCurrentUser ChatsActivity onPause [" + id + "]");

                        // Запрашиваем с сервера профили наших пользователей (могут быть сокращенные)

                        List<String> ids = new ArrayList<String>();
                        // Collects every chat partner's id so their possibly shortened profiles
                        // can be fetched in one request.
                        for (User user : users) {
                            ids.add(user.id);
                        }

                        api.getUsersProfiles(ids, true, new ApiCallback<Collection<User>>() {
                            @Override
                            public void callback(ApiResult<Collection<User>> result) {
                                if (result.result != null) {
                                    int count = users.size();
                                    for (User user : result.result) {
                                        // Matches are found through User.equals. Fields are copied
                                        // into the existing objects rather than replacing them,
                                        // and the index is checked against the size taken before
                                        // the loop.
                                        int index = users.indexOf(user);
                                        if (index > -1 && index < count) {
                                            User existing = users.get(index);
                                            JsonHelper.copyFields(user, existing);
                                        }
                                    }
                                    // Only the indicator titles are refreshed here; the fragments
                                    // are not recreated.
                                    mIndicator.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            }

            ;
        });
    }

    /**
     * Сортировка списка чатов пока не выполняется.
     */
    private void sortUsers() {
    }

    /**
     * Первый фрагмент загрузил сообщения - загружаем их в остальных фрагментах.
     */
    public void firstFragmentLoaded() {
        // Runs only once per list load; later calls do nothing because the flag is already
        // cleared.
        if (loadOnlyFirstFragment) {
            loadOnlyFirstFragment = false;
            mAdapter.loadMessagesInAllFragments();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu stays empty until the chat list has loaded. Item ids 2, 3 and 4 are the ones
        // handled in onOptionsItemSelected.
        if (users != null) {
            User user = users.get(mPager.getCurrentItem());
            if (user != null) {
                menu.clear();
                menu.add(1, 2, 2, R.string.chats_show_profile).setIcon(R.drawable.ic_menu_profile).setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.add(1, 3, 3, R.string.complain).setIcon(R.drawable.ic_menu_complain).setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.add(1, 4, 4, R.string.ab_hint_menu).setIcon(R.drawable.ab_icon_more).setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        boolean pressedBack = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the chat was opened from MessagesActivity, Back brings that activity forward
            // again instead of just closing this one.
            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean(
                    EXTRA_FROM_MESSAGES_ACTIVITY)) {
                Intent intent = new Intent(this, MessagesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            finish();
            pressedBack = true;
        } else {
            pressedBack = super.onKeyDown(keyCode, event);
        }

        return pressedBack;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before the chat list arrives, menu taps are consumed and do nothing.
        if (users == null) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home // стрелка вверх
                    :
                Intent intent = new Intent(this, MessagesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;

            case 2:
                // Если стоит заглушка, то нажатие не работает.
                User user = users.get(mPager.getCurrentItem());
                // The profile screen is given a one-element id list together with the same user
                // id, and is told it was opened from a chat.
                if (!UserHelper.isEmptyUser(user)) {
                    Intent intent1 = new Intent(this, OneUserActivity.class);
                    ArrayList<String> userIds = new ArrayList<String>();
                    userIds.add(user.id);
                    intent1.putExtra("ids", userIds);
                    intent1.putExtra("userId", user.id);
                    intent1.putExtra("cameFromChat", true);
                    startActivity(intent1);
                }
                break;
            case 3:
                complain();
                break;
            case 4:
                // The order of these three entries matters: onActivityResult handles the chosen
                // index as 0 for edit, 1 for delete messages and 2 for hide dialog.
                ArrayList<AppMenuItem> items = new ArrayList<AppMenuItem>();
                items.add(new AppMenuItem(R.string.chats_menu_edit));
                items.add(new AppMenuItem(R.string.chats_menu_delete_dialog));
                items.add(new AppMenuItem(R.string.chats_menu_hide_dialog));

                Intent menuIntent = new Intent(this, AppMenuActivity.class);
                menuIntent.putExtra("items", items);
                startActivityForResult(menuIntent, APP_MENU_DIALOG);
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Only a RESULT_OK from the app menu is handled here; any other OK result goes to the
            // superclass.
            if (requestCode == APP_MENU_DIALOG && users != null) {
                final int position = mPager.getCurrentItem();
                int item = data.getExtras().getInt("item");
                final User user = users.get(position);
                switch (item) {
                    case 0:
                        // Edit mode can only start if the current page's fragment is still in the
                        // weak cache.
                        OneUserChatFragment fragment = mAdapter.getCachedItem(mPager.getCurrentItem());
                        if (fragment != null) {
                            fragment.startActionMode();
                        }
                        break;
                    case 1:
                        api.deleteUsersMessages(Arrays.asList(user.id), new ApiCallback<Boolean>() {
                            @Override
                            public void callback(ApiResult<Boolean> result) {
                                // When this is the last chat, there is no neighbour to move to, so
                                // the activity closes. Otherwise the deletion is deferred: the
                                // indicator moves to the previous page, or to page 1 when deleting
                                // page 0, and onPageSelected removes the entry.
                                if (result.result != null && result.result == true) {
                                    if (users.size() < 2) {
                                        finish();
                                    } else {
                                        deleteItem = position;
                                        int i = position > 0 ? position - 1 : 1;
                                        mIndicator.setCurrentItem(i);
                                    }
                                }
                            }
                        });
                        break;
                    case 2:
                        api.deleteChat(user.id, new ApiCallbackWithCodesProcessing<Boolean>(getSupportFragmentManager()) {
                            @Override
                            public void callback(ApiResult<Boolean> result) {
                                // Same deferred removal as the delete-messages branch, but the
                                // server call hides the chat instead of deleting its messages.
                                if (result.result != null && result.result == true) {
                                    if (users.size() < 2) {
                                        finish();
                                    } else {
                                        deleteItem = position;
                                        int i = position > 0 ? position - 1 : 1;
                                        mIndicator.setCurrentItem(i);
                                    }
                                }
                            }
                        });
                        break;

                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void complain() {
        if (!Prefs.containsKey("profile_is_activated")) {
            EasyTracker.getTracker().sendEvent("create profile", "create", "complain on ChatsActivity", null);
            Intent intent = new Intent(this, FirstAuthActivity.class);
            startActivity(intent);
        } else {
            startActivity(ComplainActivity.getStartIntent(this, users.get(mPager.getCurrentItem()).id, false));
        }
    }

    @Override
    public void onEventMainThread(MessagesArrivedEvent event) {
        super.onEventMainThread(event);
        // Были получены новые сообщения и мы находимся в Activity. Отмечаем сообщения текущего собеседника прочитанными
        if (App.inForeground() && users != null && users.get(mPager.getCurrentItem()) != null) {

            api.markUserMessagesRead(users.get(mPager.getCurrentItem()).id, new ApiCallback<Boolean>() {
                @Override
                public void callback(ApiResult<Boolean> result) {
                    // Обновляем меню при успехе
                    if (result.result) {
                        ChatsActivity.this.invalidateOptionsMenu();
                    }
                }
            });
        }
    }

    public void onEventMainThread(UserRemovedEvent event) {
        if (users != null) {
            // The user is looked up through a User carrying only the id, so indexOf finds it only
            // if User.equals compares by id.
            String userId = event.userId;
            User user = new User();
            user.id = userId;
            int position = users.indexOf(user);
            if (position > -1) {
                if (users.size() < 2) {
                    finish();
                } else {
                    deleteItem = position;
                    // The neighbour is chosen as in onActivityResult. For example, removing
                    // position 0 from [A,B,C] moves to page 1, and onPageSelected then drops A.
                    int i = position > 0 ? position - 1 : 1;
                    mIndicator.setCurrentItem(i);
                }
            }
        }
    }

    @Override
    public void onEventMainThread(UsersChangedEvent event) {
        if (users != null) {
            boolean updateFragments = false;
            // Users from the event who are not in this chat list are ignored. Fragments are
            // recreated only when at least one known user actually differs.
            for (User newUser : event.users) {
                User user = UserHelper.findUserInList(users, newUser);
                if (user != null && !UserHelper.equals(user, newUser)) {
                    // копируем новые данные в существующий объект пользователя
                    JsonHelper.copyFields(newUser, user);
                    updateFragments = true;
                }
            }
            // При любых изменениях в профилях пользователей - надо показать их в меню
            invalidateOptionsMenu();
            // Если изменилось хоть что-то - обновляем фрагменты
            if (updateFragments) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        // The menu is rebuilt on every resume, even before the list exists; onPrepareOptionsMenu
        // leaves it empty in that case.
        invalidateOptionsMenu();
        super.onResume();
        // onPause clears the current chat user, so it is set again here for the visible page.
        if (users != null) {
            String id = users.get(mPager.getCurrentItem()).id;
            api.setChatCurrentUser(id);
            LogHelper.d("-TAG-", "setChatCurrentUser ChatsActivity onResume [" + id + "]");

        } else {
            LogHelper.d("-TAG-", "not setChatCurrentUser ChatsActivity onResume");
        }
        // Отмечаем сообщения текущего собеседника прочитанными
        if (users != null && users.get(mPager.getCurrentItem()) != null) {
            api.markUserMessagesRead(users.get(mPager.getCurrentItem()).id, new ApiCallback<Boolean>() {
                @Override
                public void callback(ApiResult<Boolean> result) {
                    // Обновляем меню при успехе
                    if (result.result) {
                        ChatsActivity.this.invalidateOptionsMenu();
                    }
                }
            });

            // The new-messages notification is cancelled only when a list is loaded and the
            // current page's messages are being marked read.
            Notifications.cancelNewMessagesNotification();
        }
    }

    /**
     * Единая точка отправки сообщений.
     * <p/>
     * Если в момент постановки на отправку сообщений уже идет пересылка сообщений,
     * ждем, пока она закончится
     */
    public void sendMessages() {
        // Calls that arrive during a send only set this flag. However many calls come in, they are
        // combined into one more send after the current one finishes.
        haveNewMessages = true;
        if (!mSendingMessages) {
            sendMessages2();
        }
    }

    /**
     * Отправляет сообщения и повторяет отправку, если за это время появились новые
     */
    private void sendMessages2() {
        // The flag is cleared before the request, so messages queued while it is in flight set it
        // again and cause exactly one follow-up send from the callback.
        mSendingMessages = true;
        haveNewMessages = false;
        api.sendMessages(new ApiCallbackWithCodesProcessing<Integer>(this) {
            @Override
            public void callback(ApiResult<Integer> result) {
                super.callback(result);
                // Sending is marked finished before the check, so a sendMessages call that comes
                // in after this point starts its own send instead of waiting.
                mSendingMessages = false;
                if (haveNewMessages) {
                    // Если вдруг еще за время отправки появились новые сообщения, отсылаем их
                    sendMessages2();
                }
            }
        });
    }

    @Override
    protected boolean actionBarNotifications() {
        return true;
    }

    /**
     * В одном из фрагментов началась запись - останавливаем аудио в остальных фрагментах
     *
     * @param fragment
     */
    public void onRecordingStarted(OneUserChatFragment fragment) {
        // Iterates over a snapshot of the cache, so fragments whose weak reference has been
        // cleared are skipped.
        for (WeakReference<OneUserChatFragment> weakFragment : mAdapter.fragments.snapshot().values()) {
            OneUserChatFragment another = weakFragment.get();
            if (another != null && another != fragment) {
                another.onStopAudioActivities();
            }
        }
    }

    /**
     * Creates one chat fragment per entry in users and supplies the indicator's titles. Every
     * fragment is recreated on notifyDataSetChanged.
     */
    public class MyAdapter extends FragmentStatePagerAdapter implements RalvaVioTitlePageIndicator.UserState {
        /**
         * Weak references keyed by page position, capped at three entries; entries may be null
         * once a fragment has been collected.
         */
        public LruCache<Integer, WeakReference<OneUserChatFragment>> fragments = new LruCache<Integer, WeakReference
                <OneUserChatFragment>>(3);

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Outside first-only mode every new fragment loads at once; inside it only the page at
            // firstFragmentPosition does.
            boolean load = false;
            if (!loadOnlyFirstFragment) {
                load = true;
            } else if (firstFragmentPosition == position) {
                load = true;
            }
            OneUserChatFragment fragment = OneUserChatFragment.newInstance(users.get(position), load);
            // Registering the fragment here lets getCachedItem and onRecordingStarted reach live
            // fragments by position.
            fragments.put(position, new WeakReference<OneUserChatFragment>(fragment));
            return fragment;
        }

        @Override
        public boolean isOnline(int position) {
            // Every page is reported to the indicator as not online.
            return false;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            User user = users.get(position);
            String name = NameHelper.makeUserName(user.name, user.age, user.notLoadedProfile, 20, false);

            return name;
        }

        public OneUserChatFragment getCachedItem(int position) {
            WeakReference<OneUserChatFragment> weak = fragments.get(position);
            return weak == null ? null : weak.get();
        }

        public void loadMessagesInAllFragments() {
            int index = -1;
            for (WeakReference<OneUserChatFragment> weakFragment : fragments.snapshot().values()) {
                index++;
                // The cache never holds more than three entries, so size minus three is at most
                // zero and every index passes. With three cached fragments, indices 0, 1 and 2 all
                // load.
                if (index >= fragments.size() - 3 // загружаем сообщения в последних 3 закэшированных фрагментах
                        ) {
                    OneUserChatFragment fragment = weakFragment.get();
                    if (fragment != null) {
                        fragment.loadMessagesNow();
                    }
                }
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Treating every fragment as removed makes the pager rebuild its pages on each
            // notifyDataSetChanged, so pages follow users after an entry is removed or a profile
            // changes.
            return POSITION_NONE;
        }
    };
}
