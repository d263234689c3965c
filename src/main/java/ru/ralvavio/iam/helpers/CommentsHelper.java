/*
 * Rotates a container's view through up to three comment previews, fading it out, swapping in the
 * next comment and fading it back in once per tick. One static runnable, started when the class
 * loads, walks a weak map from container views to their animation objects on each tick, dropping
 * stale entries and stepping the rest. configComments is the entry point: it hides the container
 * for an empty list, and otherwise replaces any earlier animation for that container with a new
 * one that shows the first comment at once.
 */
package ru.ralvavio.iam.helpers;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import ru.ralvavio.iam.R;
import ru.ralvavio.iam.models.CommentItem;

public class CommentsHelper {
    /**
     * Created during static initialisation, so it binds to the looper of the thread that first
     * loads this class; that thread must have a looper.
     */
    private static final Handler sHandler = new Handler();
    /**
     * Keys are weak, so a container that is no longer referenced elsewhere can be collected. Each
     * animation holds its view only weakly, so a value doesn't keep the view tree alive.
     */
    private static final WeakHashMap<View, CommentsAnimation> sMap = new WeakHashMap<View, CommentsAnimation>();
    /**
     * Tick period in ms; a full swap takes two fades of ANIMATION_DURATION, 1000 ms in all, well
     * inside one tick.
     */
    private static final int ANIMATION_INTERVAL = 5000;
    private static final int ANIMATION_DURATION = 500;

    // Drops entries whose views were collected and advances the remaining animations
    private static final Runnable runner = new Runnable() {
        public void run() {
            int count = 0;
            Iterator<Map.Entry<View, CommentsAnimation>> iterator = sMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<View, CommentsAnimation> e = iterator.next();
                if (e.getKey() == null) {
                    iterator.remove();
                    count++;
                } else {
                    e.getValue().run();
                }
            }
            LogHelper.i("-TAG-", "cleanMap removed " + count + " entries");
            // Reposts itself after every pass, so once started the loop keeps running at a fixed
            // interval whether or not the map has entries.
            sHandler.postDelayed(this, ANIMATION_INTERVAL);
        }
    };

    static {
        // The first pass runs during class initialisation, which starts the repeating schedule
        // before any container is registered.
        runner.run();
    }

    /**
     * Per-container state: the comment list, a weak link to the comment view, the index being
     * shown and a stop flag.
     */
    private static class CommentsAnimation implements Runnable {
        private final List<CommentItem> comments;
        private final WeakReference<View> container;
        private int position;
        /**
         * Set by stop() and checked when a fade-out ends, so a replaced animation doesn't
         * overwrite the view with its old list; the fade-in still runs.
         */
        private boolean stopped;

        private CommentsAnimation(final List<CommentItem> comments, final View container) {
            this.comments = comments;
            this.container = new WeakReference<View>(container);
            this.position = 0;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void run() {
            // A single comment never rotates. The index moves forward before the fade starts, e.g.
            // with 3 comments it goes 0, 1, 2, 0, so updateView reads the new index when the
            // fade-out ends.
            if (comments.size() > 1) {
                position = (position + 1) % comments.size();
                final View root = container.get();
                if (root != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // On API 11 and above, property animation fades alpha from 1 to 0, swaps
                        // the content when that fade ends, then fades from 0 to 1.
                        ValueAnimator alphaAnimation = ObjectAnimator.ofFloat(root, "alpha", 1.0f, 0.0f);
                        alphaAnimation.addListener(new Animator.AnimatorListener() {
                            public void onAnimationEnd(Animator animation) {
                                if (!stopped) updateView(root);
                                ValueAnimator alphaAnimation = ObjectAnimator.ofFloat(root, "alpha", 0.0f, 1.0f);
                                alphaAnimation.setDuration(ANIMATION_DURATION);
                                alphaAnimation.start();
                            }

                            public void onAnimationStart(Animator animation){}
                            public void onAnimationCancel(Animator animation){}
                            public void onAnimationRepeat(Animator animation) {}
                        });
                        alphaAnimation.setDuration(ANIMATION_DURATION);
                        alphaAnimation.start();
                    } else {
                        // On older versions, view animation is used; fillAfter keeps the view
                        // transparent between the fade-out and the fade-in.
                        Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                        alphaAnimation.setDuration(ANIMATION_DURATION);
                        alphaAnimation.setFillAfter(true);
                        root.startAnimation(alphaAnimation);
                        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationEnd(Animation animation) {
                                if (!stopped) updateView(root);
                                Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                                alphaAnimation.setDuration(ANIMATION_DURATION);
                                alphaAnimation.setFillAfter(true);
                                root.startAnimation(alphaAnimation);
                            }

                            public void onAnimationRepeat(Animation animation){}
                            public void onAnimationStart(Animation animation){}
                        });
                    }
                }
            }
        }

        /**
         * Fills the avatar, name, body and date from the comment at the current index; the date is
         * multiplied by 1000 to turn seconds into the milliseconds getChatDate expects. Without an
         * avatar URL, a default round avatar is chosen by sex.
         */
        private void updateView(final View root) {
            ImageView ivCommentAvatar = (ImageView) LayoutHelper.findViewById(root, R.id.ivCommentAvatar);
            TextView name = (TextView) LayoutHelper.findViewById(root, R.id.tvCommentName);
            TextView body = (TextView) LayoutHelper.findViewById(root, R.id.tvCommentBody);
            TextView date = (TextView) LayoutHelper.findViewById(root, R.id.tvCommentDate);
            CommentItem commentItem = comments.get(position);
            name.setText(NameHelper.makeUserName(commentItem.user.name, commentItem.user.age, commentItem.user.notLoadedProfile));
            body.setText(commentItem.text);
            date.setText(DateHelper.getChatDate(commentItem.date_create * 1000L));
            final String avatarUrl = UserHelper.getAvatarUrl(commentItem.user);
            if(avatarUrl == null) {
                ImageHelper.setDefaultRoundAvatar(ivCommentAvatar, commentItem.user.sex, true);
            }
            else {
                ImageHelper.setUserRoundedPhoto(ivCommentAvatar.getLayoutParams().width, avatarUrl, ivCommentAvatar, null);
            }
        }

        /**
         * Works on the inner commentView rather than the container, and shows comment 0 at once,
         * so the first tick moves to index 1.
         */
        public static CommentsAnimation newInstance(final List<CommentItem> comments, final View container) {
            final View root = container.findViewById(R.id.commentView);
            CommentsAnimation res = new CommentsAnimation(comments, root);
            res.updateView(root);
            return res;
        }

        /**
         * Marks this animation as stopped, so a fade already under way won't repaint the view, and
         * drops any pending post of it from the handler.
         */
        public void stop() {
            stopped = true;
            sHandler.removeCallbacks(this);
        }
    }

    /**
     * The map is keyed by container, so calling again for the same container stops and replaces
     * its old animation. The caller's list is trimmed in place to its first three items, e.g. a
     * list of 5 loses its last 2, and the caller sees the shorter list.
     */
    public static void configComments(final List<CommentItem> comments, final View container) {
        if (comments == null || comments.isEmpty()) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
            CommentsAnimation animation = sMap.get(container);
            if (animation != null) animation.stop();
            while (comments.size() > 3) {
                comments.remove(comments.size() - 1);
            }
            animation = CommentsAnimation.newInstance(comments, container);
            sMap.put(container, animation);
        }
    }
}
