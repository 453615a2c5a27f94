/*
 * Binds one preference row: the title, summary and icon views are found by id inside a container
 * view, and a click anywhere on the container is passed to the listener along with this holder.
 * The resource-id constructor calls the string constructor with null text, then sets the title and
 * summary from resources. The summary is shown only when it has text or a positive resource id.
 */
package kr.co.caltetec.mpx.ui.preference;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.caltetec.kstar.R;

public class MPXPrefCellViewHolder {
    public interface OnClickListener {
        public void onClick(MPXPrefCellViewHolder holder);
    }

    public TextView mTitleTextView;
    public TextView mSummaryTextView;
    public ImageView mIconImageView;

    public MPXPrefCellViewHolder(View container, int icon, int titleResId, int summaryResId, final OnClickListener onClickListener) {
        // Null text first empties the title and hides the summary, so a zero resource id below
        // leaves them that way.
        this(container, icon, null, null, onClickListener);
        setTitle(titleResId);
        setDescription(summaryResId);
    }

    public MPXPrefCellViewHolder(View container, int icon, final String title, final String summary, final OnClickListener onClickListener) {
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The container is made clickable even with a null listener; clicks then do
                // nothing.
                if (onClickListener != null) {
                    onClickListener.onClick(MPXPrefCellViewHolder.this);
                }
            }
        });

        mTitleTextView = (TextView) container.findViewById(R.id.title);
        mSummaryTextView = (TextView) container.findViewById(R.id.summary);
        mIconImageView = (ImageView) container.findViewById(R.id.icon);

        setIcon(icon);
        setTitle(title);
        setDescription(summary);
    }

    public void setDescription(int description) {
        // A zero id means no summary, so it is emptied and set to GONE, which takes it out of the
        // layout.
        if (description > 0) {
            mSummaryTextView.setText(description);
            mSummaryTextView.setVisibility(View.VISIBLE);
        } else {
            mSummaryTextView.setText("");
            mSummaryTextView.setVisibility(View.GONE);
        }
    }

    public void setTitle(int title) {
        // Unlike the summary, the title view stays visible when it is emptied.
        if (title > 0) {
            mTitleTextView.setText(title);
        } else {
            mTitleTextView.setText("");
        }
    }

    public void setDescription(String description) {
        if (description != null) {
            mSummaryTextView.setText(description);
            mSummaryTextView.setVisibility(View.VISIBLE);
        } else {
            mSummaryTextView.setText("");
            mSummaryTextView.setVisibility(View.GONE);
        }
    }

    public void setTitle(String title) {
        if (title != null) {
            mTitleTextView.setText(title);
        } else {
            mTitleTextView.setText("");
        }
    }

    public void setIcon(int icon) {
        // A zero id leaves whatever image the layout already shows.
        if (icon > 0) {
            mIconImageView.setImageResource(icon);
        }
    }
}
