/*
 * Shows one topic row with three exclusive choices: block (1), star (0) or default (-1). A tap
 * moves the highlight and, only when the choice changed, rewrites the topic's database row by
 * deleting it by name and adding it again, then logs an analytics event for block or star. The
 * code constructor attaches and sets up the row at once. The XML constructors only inflate;
 * attaching and initView happen in onFinishInflate, with mTopicName still unset.
 */
package com.elnovik.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.font.TextViewPlus;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Topic;

public class TopicRowView extends LinearLayout {

	private ImageButton imgBlockTopic;
	private ImageButton imgFavouriteTopic;
	private TextViewPlus txtTopicName;
	private TextViewPlus mBtnDefault;
	// 1: blocked, 0: starred, -1: default
	private int type = 1;
	private View mView;
	private TopicDBAdapter topicAdapter;
	private Topic tempTopic;
	private String mTopicName;
	private Context mContext;
	private int currentType;
    private String mFromWichList;
    private boolean mFromWizard;


    public TopicRowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching, so the inflated view is added by hand later, once per
		// construction path.
		mView = inflater.inflate(R.layout.topic_row_view, this, false);
	}

	public TopicRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.topic_row_view, this, false);
	}

	public TopicRowView(Context context, String topicName, int type) {
		super(context);
		mContext = context;
		this.type = type;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.topic_row_view, this, false);
		mTopicName = topicName;
		// The view must be added before initView, because findViewById there only searches this
		// layout's children.
		addView(mView);
		initView();
	}

	/**
	 * set from wich list
	 * @param str
	 */
	public void setFromWichList(String str) {
		// Used only as the "From" analytics parameter, so it must be set before a tap to be
		// reported; otherwise null is logged.
		mFromWichList = str;
	}

	/** set from wizard
	 *
	 * @param fromWizard
	 */
	public void setFromWizard(boolean fromWizard) {
        mFromWizard = fromWizard;
    }

    @Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		addView(mView);
		initView();
	}

	private void initView() {
		imgBlockTopic = this.findViewById(R.id.imgBlockTopic);
		imgFavouriteTopic = (ImageButton) this
				.findViewById(R.id.imgFavoriteTopic);
		mBtnDefault = findViewById(R.id.btnDefaultTopic);
		txtTopicName = this.findViewById(R.id.txtTopicName);

		imgBlockTopic.setOnClickListener(clickListener);
		imgFavouriteTopic.setOnClickListener(clickListener);
		mBtnDefault.setOnClickListener(clickListener);
		topicAdapter = TopicDBAdapter.getInstance(mContext);
		tempTopic = new Topic();
		tempTopic.setTopicName(mTopicName);
		txtTopicName.setText(mTopicName);
		// currentType follows type and is what getCurrentType reports.
		currentType = type;
        setImageSelecion(type);

	}

	public String getTopic() {
		return mTopicName;
	}

	public void setType(int type) {
		this.type = type;
		currentType = type;
		setImageSelecion(type);
	}

	private OnClickListener clickListener = new OnClickListener() {

		public void onClick(View v) {
			// Example: a starred row (0) tapped on block gets type 1, is saved with followed
			// false, and logs "Topic blocked". Tapping default saves -1 but logs nothing. Tapping
			// the current choice only refreshes the highlight.
			int oldType = type;
			String analyticString = null;
			if (v == imgBlockTopic) {
				type = 1;
				analyticString = "Topic blocked";
			} else if (v == imgFavouriteTopic) {
				type = 0;
				analyticString = "Topic starred";
			} else if (v == mBtnDefault) {
				type = -1;
			}
			currentType = type;
            setImageSelecion(type);
			if (oldType != type) {
				// Deleting by name before adding leaves exactly one stored row for this topic
				// name.
				topicAdapter.deleteByTopicName(mTopicName);
				tempTopic.setTopicType(type);
                // The locale is taken at save time, so a row saved under another locale is
                // replaced with the current one.
                tempTopic.setLocale(LocaleManager.getInstance().getCurrentLocale().getLang());
				// Only the starred state marks the topic as followed.
				if(type == 0)
					tempTopic.setFollowed(true);
				else
					tempTopic.setFollowed(false);

				topicAdapter.addTopic(tempTopic);
				if(analyticString != null){
					AnalyticsManager.log(analyticString, EventParameter.from("Topic name", tempTopic.getTopicName()), EventParameter.from("From", mFromWichList), EventParameter.from("From Wizard", Boolean.toString(mFromWizard)));
				}
			}
		}
	};

	/**
	 * For -1, 0 or 1, exactly one control is selected; any other value selects none. The default
	 * button's text color shows its own selection.
	 */
	protected void setImageSelecion(int type) {
		imgBlockTopic.setSelected(type == 1);
		imgFavouriteTopic.setSelected(type == 0);
		mBtnDefault.setSelected(type == -1);
		if (mBtnDefault.isSelected()) {
			mBtnDefault.setTextColor(mContext.getResources().getColor(
					R.color.secondary));
		} else {
			mBtnDefault.setTextColor(mContext.getResources().getColor(
					R.color.gray_1));
		}
	}
	
	public int getCurrentType(){
		return currentType;
	}
}
