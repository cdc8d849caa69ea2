/* Stand-in for the recyclerview-animators library (not served by a registry): an item animator for a list, that
 * slides added items in from the right edge of the RecyclerView and removed items out to it. Moves and changes
 * animate as in the support library's DefaultItemAnimator. */
package it.gmariotti.recyclerview.itemanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SlideInOutRightItemAnimator extends DefaultItemAnimator {
    private final RecyclerView recyclerView;
    private final List<RecyclerView.ViewHolder> running = new ArrayList<>();

    public SlideInOutRightItemAnimator(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean animateAdd(final RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        final View view = holder.itemView;
        view.setTranslationX(recyclerView.getWidth());
        running.add(holder);
        dispatchAddStarting(holder);
        view.animate().translationX(0f).setDuration(getAddDuration()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.animate().setListener(null);
                view.setTranslationX(0f);
                running.remove(holder);
                dispatchAddFinished(holder);
                finishedIfIdle();
            }
        });
        return false;
    }

    @Override
    public boolean animateRemove(final RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        final View view = holder.itemView;
        running.add(holder);
        dispatchRemoveStarting(holder);
        view.animate().translationX(recyclerView.getWidth()).setDuration(getRemoveDuration())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.animate().setListener(null);
                        view.setTranslationX(0f);
                        running.remove(holder);
                        dispatchRemoveFinished(holder);
                        finishedIfIdle();
                    }
                });
        return false;
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        if (running.contains(holder)) {
            holder.itemView.animate().cancel();
        }
        super.endAnimation(holder);
    }

    @Override
    public void endAnimations() {
        for (RecyclerView.ViewHolder holder : new ArrayList<>(running)) {
            holder.itemView.animate().cancel();
        }
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return !running.isEmpty() || super.isRunning();
    }

    private void finishedIfIdle() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }
}
