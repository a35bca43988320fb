/*
 * Configures a title bar whose parts (title, logo, search box, switch tabs, left and right
 * buttons) come from its layout. Each show method fetches the parts it needs through the getters
 * at the bottom, then fills in text, images and click listeners. Parts a method does not touch
 * keep whatever visibility they already had. Every getter looks up its view by id and makes it, or
 * its container, visible as a side effect, so calling a getter is what shows a part. Several
 * methods may be called on the same bar: showRightText() and showRightBtn() switch the right side
 * between the text button and the image button.
 */
package com.jalsaren.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsaren.banma.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TitleBar extends RelativeLayout {

    Context context;
    /**
     * 标题栏中的搜索输入框
     */
    public EditText searchEdit;
    int arrowStatus = 1;

    /**
     * Only the constructor taking attributes is declared, the one layout inflation uses. The
     * children must carry the ids the getters look up, since a missing id gives a null view and
     * the getter then throws.
     */
    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * getTitleLogo is called only for its side effect of making the logo visible; the returned
     * view is not used.
     */
    public void showHomeTitleBar(OnClickListener onBtnListener) {
        getTitleLogo();

        // The listener goes on the image's parent, so a tap anywhere in that container fires it,
        // not just on the image. The image keeps the drawable the layout gave it.
        ImageView leftbtn = getLeftImageButton();
        ((View) leftbtn.getParent()).setOnClickListener(onBtnListener);
    }

    public void showHomeTitleBarWithText(String titleText,
                                         OnClickListener onBtnListener) {
        TextView tvTitle = getTitleTextView();
        // Titles over 10 characters are cut to their first 10 plus "...", so a 12-character title
        // shows as 13 characters, while one of exactly 10 stays whole. A null title throws.
        tvTitle.setText(titleText.length() > 10 ? titleText.substring(0, 10)
                + "..." : titleText);
        // A null listener means no button, as the home screens call it.
        if (onBtnListener != null) {
            ImageView leftbtn = getLeftImageButton();
            ((View) leftbtn.getParent()).setOnClickListener(onBtnListener);
        }
    }

    public void showHomeTitleBarWithSwitchBar(int res_id, int selected,
                                              OnClickListener onBtnListener, SwitchTabWidget.SwitchedDelegate delegate) {
        SwitchTabWidget switchbar = getSwitch(delegate);
        // The delegate is attached inside getSwitch before setSwitched runs, so any callback
        // setSwitched makes reaches the given delegate.
        switchbar.setSwitched(selected);
        ImageView leftbtn = getLeftImageButton();
        leftbtn.setImageResource(R.drawable.back);
        ((View) leftbtn.getParent()).setOnClickListener(onBtnListener);
    }

    /**
     * Sets the title, a back icon on the left, and a right text button whose listener goes on its
     * parent view, like the left one.
     */
    public void showCommonTitleBarWithRightText(String titleText, String rbText,
                                                OnClickListener onBtnListener, OnClickListener onRBListener) {
        TextView tvTitle = getTitleTextView();
        tvTitle.setText(titleText.length() > 10 ? titleText.substring(0, 10)
                + "..." : titleText);

        ImageView leftbtn = getLeftImageButton();
        leftbtn.setImageResource(R.drawable.back);
        ((View) leftbtn.getParent()).setOnClickListener(onBtnListener);

        TextView rbutton = getRightButton();
        rbutton.setText(rbText);
        ((View) rbutton.getParent()).setOnClickListener(onRBListener);

    }

    public void showSearchTitleBar(OnClickListener onBtnListener,
                                   TextView.OnEditorActionListener onEditListener) {
        ImageView leftbtn = getLeftImageButton();
        leftbtn.setImageResource(R.drawable.back);
        ((View) leftbtn.getParent()).setOnClickListener(onBtnListener);
        // The edit text is found inside the search container, which getSearchView makes visible
        // first. searchEdit is assigned only here, so it stays null until this method has run.
        searchEdit = ((EditText) getSearchView().findViewById(R.id.src_edit));
        searchEdit.setOnEditorActionListener(onEditListener);

    }

    public void showCommonTitleBar(String titleText, int left_img_id,
                                   OnClickListener onBtnListener, int right_img_id,
                                   OnClickListener onRightBtnListener) {
        TextView tvTitle = getTitleTextView();
        tvTitle.setText(titleText.length() > 10 ? titleText.substring(0, 10)
                + "..." : titleText);

        ImageView leftbtn = getLeftImageButton();
        leftbtn.setImageResource(left_img_id);
        ((View) leftbtn.getParent()).setOnClickListener(onBtnListener);
        // The right button is set up only when right_img_id is positive. With 0, the right side
        // stays as it was and onRightBtnListener is ignored.
        if (right_img_id > 0) {
            ImageView rightbtn = getRightImageButton();
            rightbtn.setImageResource(right_img_id);
            ((View) rightbtn.getParent()).setOnClickListener(onRightBtnListener);
        }
    }

    public void showCommonTitleBarWithRightTextandImg(String titleText,
                                                      String rbText, int res_id, OnClickListener onBtnListener,
                                                      OnClickListener onRBListener, OnClickListener onRightBtnListener) {
        TextView tvTitle = getTitleTextView();
        tvTitle.setText(titleText.length() > 10 ? titleText.substring(0, 10)
                + "..." : titleText);

        ImageView leftbtn = getLeftImageButton();
        leftbtn.setImageResource(R.drawable.back);
        ((View) leftbtn.getParent()).setOnClickListener(onBtnListener);

        TextView rbutton = getRightButton();
        rbutton.setText(rbText);
        rbutton.setOnClickListener(onRBListener);
        // getRightButton made the text button visible, so it is hidden again here. It keeps its
        // text and listener, and showRightText() later brings it back in place of the image. Here
        // the listener sits on the text view itself, not on its parent.
        rbutton.setVisibility(View.GONE);

        ImageView rightbtn = getRightImageButton();
        rightbtn.setImageResource(res_id);
        ((View) rightbtn.getParent()).setOnClickListener(onRightBtnListener);
    }

    /**
     * 将右边图片换成文字按钮
     */
    public void showRightText() {
        // The getter first makes the container visible and the next line hides the image's parent.
        // Because the later call wins, the image side ends up hidden and the text button shown.
        ImageView rightbtn = getRightImageButton();
        ((View) rightbtn.getParent()).setVisibility(View.GONE);
        getRightButton().setVisibility(View.VISIBLE);
    }

    /**
     * 显示右侧的文字按钮
     */
    public void showRightText(String title, OnClickListener onBtnListener) {
        // Only text, listener and visibility of the text button change; the right image button is
        // left as is, so both can show together.
        TextView rbutton = getRightButton();
        rbutton.setText(title);
        rbutton.setOnClickListener(onBtnListener);
    }

    /**
     * 右侧图片按钮
     *
     * @param res_id        资源ID
     * @param onBtnListener 事件监听者
     */
    public void showRightBtn(int res_id, OnClickListener onBtnListener) {
        // Setting the parent visible explicitly undoes an earlier hideRightBtn or showRightText().
        ImageView rightbtn = getRightImageButton();
        ((View) rightbtn.getParent()).setVisibility(View.VISIBLE);
        rightbtn.setImageResource(res_id);
        ((View) rightbtn.getParent()).setOnClickListener(onBtnListener);
    }

    public void showRightOneBtn(int res_id, OnClickListener onBtnListener) {
        // Same steps as showRightBtn, for the first extra right slot.
        ImageView rightOnebtn = getRightImageOneButton();
        ((View) rightOnebtn.getParent()).setVisibility(View.VISIBLE);
        rightOnebtn.setImageResource(res_id);
        ((View) rightOnebtn.getParent()).setOnClickListener(onBtnListener);
    }

    /**
     * 隐藏右侧图片按钮
     */
    public void hideRightBtn() {
        // The getter sets its container visible, then the parent is set to GONE, so the part ends
        // hidden.
        ImageView rightbtn = getRightImageButton();
        ((View) rightbtn.getParent()).setVisibility(View.GONE);
    }

    /**
     * 显示右侧图片按钮
     */
    public void showRightBtn() {
        // The reverse of showRightText(): the image container is shown and the text button hidden.
        ImageView rightbtn = getRightImageButton();
        ((View) rightbtn.getParent()).setVisibility(View.VISIBLE);
        getRightButton().setVisibility(View.GONE);
    }

    /**
     * 右侧图片按钮
     *
     * @param right_img_id 资源ID
     */
    public void setRightImg(int right_img_id) {
        // Only the drawable changes and the existing listener is kept. Values of 0 or less do
        // nothing at all, not even making the container visible.
        if (right_img_id > 0) {
            ImageView rightbtn = getRightImageButton();
            rightbtn.setImageResource(right_img_id);
        }
    }

    /**
     * 右侧第二个图片按钮
     *
     * @param right_img_id 资源ID
     */
    public void setRightTwoImg(int right_img_id, OnClickListener onBtnListener) {
        // For the second extra right slot, the listener is attached only when the id is positive,
        // in the same branch as the image.
        if (right_img_id > 0) {
            ImageView rightbtn = getRightImageTwoButton();
            rightbtn.setImageResource(right_img_id);
            ((View) rightbtn.getParent()).setOnClickListener(onBtnListener);
        }
    }

    /**
     * The truncating title alone; buttons are left untouched.
     */
    public void showCommonTextTitleBar(String titleText) {
        TextView tvTitle = getTitleTextView();
        tvTitle.setText(titleText.length() > 10 ? titleText.substring(0, 10)
                + "..." : titleText);
    }


    /**
     * Sets the full title without the 10-character cut and returns the view so the caller can
     * style it further.
     */
    public TextView showCommonAllTextTitleBar(String titleText) {
        TextView tvTitle = getTitleTextView();
        tvTitle.setText(titleText);
        return tvTitle;
    }

    public void showCommonTextTitleBar(String titleText, String btnText,
                                       OnClickListener onBtnAddListener) {
        // Reuses the truncating title method, then sets up the right text button with the listener
        // on the view itself.
        showCommonTextTitleBar(titleText);

        TextView btnRight = getRightButton();
        btnRight.setOnClickListener(onBtnAddListener);
        btnRight.setText(btnText);
    }

    public TextView showCommonAllTextTitleBar(String titleText, String btnText,
                                              OnClickListener onBtnAddListener) {
        // Same as the method above, but with the full, uncut title, and returns the title view.
        TextView tvTitle = showCommonAllTextTitleBar(titleText);
        TextView btnRight = getRightButton();
        btnRight.setOnClickListener(onBtnAddListener);
        btnRight.setText(btnText);
        return tvTitle;
    }

    /**
     * ====================分割线下面的方法全是属于找组件的================================
     **/

    public ImageView getTitleLogo() {
        // Each getter below shows its view before returning it, and none of them hides anything.
        // Callers that need a part hidden must set that themselves.
        ImageView imgTitle = ((ImageView) findViewById(R.id.img_title_logo));
        imgTitle.setVisibility(View.VISIBLE);
        return imgTitle;
    }

    public SwitchTabWidget getSwitch(SwitchTabWidget.SwitchedDelegate delegate) {
        SwitchTabWidget switchTab = ((SwitchTabWidget) findViewById(R.id.SwitchTab));
        switchTab.setVisibility(View.VISIBLE);
        // Assigns the delegate field directly, replacing any earlier one.
        switchTab.delegate = delegate;
        return switchTab;
    }

    public TextView getTitleTextView() {
        TextView tvTitle = ((TextView) findViewById(R.id.title_textview));
        tvTitle.setVisibility(View.VISIBLE);
        return tvTitle;
    }

    public TextView getMoreTextView() {
        TextView tvTitleMore = ((TextView) findViewById(R.id.title_textview_more));
        tvTitleMore.setVisibility(View.VISIBLE);
        return tvTitleMore;
    }

    public ImageView getLeftImageButton() {
        // The container and the image are looked up separately, and only the container is made
        // visible. The image's own visibility stays as the layout set it.
        RelativeLayout rl = ((RelativeLayout) findViewById(R.id.ibtn_left_rl));
        ImageView ibtnLeft = ((ImageView) findViewById(R.id.ibtn_left));
        rl.setVisibility(View.VISIBLE);
        return ibtnLeft;
    }

    public RelativeLayout getSearchView() {
        RelativeLayout searchView = ((RelativeLayout) findViewById(R.id.searchview));
        searchView.setVisibility(View.VISIBLE);
        return searchView;
    }

    public ImageView getRightImageButton() {
        // Like the left button, this shows the container, while the click listeners elsewhere go
        // on the image's parent.
        RelativeLayout rl = ((RelativeLayout) findViewById(R.id.ibtn_right_rl));
        ImageView ibtnRight = ((ImageView) findViewById(R.id.ibtn_right));
        rl.setVisibility(View.VISIBLE);
        return ibtnRight;
    }

    public TextView getRightButton() {
        TextView btnRight = ((TextView) findViewById(R.id.btn_right));
        btnRight.setVisibility(View.VISIBLE);
        return btnRight;
    }

    public ImageView getRightImageOneButton() {
        RelativeLayout rl = ((RelativeLayout) findViewById(R.id.ibtn_right_one_rl));
        ImageView btnRight = ((ImageView) findViewById(R.id.ibtn_right_one));
        rl.setVisibility(View.VISIBLE);
        return btnRight;
    }

    public ImageView getRightImageTwoButton() {
        RelativeLayout rl = ((RelativeLayout) findViewById(R.id.ibtn_right_two_rl));
        ImageView btnRight = ((ImageView) findViewById(R.id.ibtn_right_two));
        rl.setVisibility(View.VISIBLE);
        return btnRight;
    }

    /**
     * 板块actionbar...
     */
    public void showBankuaiActionbar(String iconurl, String title,
                                     int left_img_id, OnClickListener onBtnListener, int right_img_id,
                                     OnClickListener onRightBtnListener) {


        // Shows default_error both while loading and on failure, caches in memory and on disk,
        // draws the bitmap as a circle, and decodes with RGB_565, which takes 2 bytes per pixel
        // instead of 4.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_error)
                .showImageOnFail(R.drawable.default_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer())
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.iconwithtext);
        ImageView bankactionbar_bankuai_icon = (ImageView) findViewById(R.id.actionbar_bankuai_icon);
        // The URL is trimmed first, so a null iconurl throws here. The shared ImageLoader must be
        // initialised before this call.
        ImageLoader.getInstance().displayImage(iconurl.trim(), bankactionbar_bankuai_icon, options);
        TextView actionbar_bankuai_title = (TextView) findViewById(R.id.actionbar_bankuai_title);
        actionbar_bankuai_title.setText(title);
        rl.setVisibility(View.VISIBLE);

        ImageView leftbtn = getLeftImageButton();
        leftbtn.setImageResource(left_img_id);
        ((View) leftbtn.getParent()).setOnClickListener(onBtnListener);
        // The left and right buttons follow the same rules as in showCommonTitleBar: the right one
        // is set up only for a positive id.
        if (right_img_id > 0) {
            ImageView rightbtn = getRightImageButton();
            rightbtn.setImageResource(right_img_id);
            ((View) rightbtn.getParent()).setOnClickListener(onRightBtnListener);
        }
    }

    /**
     * 显示子版块标识
     */
    public void showBankuaiSubThreadFlag(OnClickListener onBtnListener) {
        // Both views belong to the icon-and-title group that showBankuaiActionbar shows, and the
        // title view itself becomes clickable.
        findViewById(R.id.actionbar_bankuai_subflag).setVisibility(View.VISIBLE);
        findViewById(R.id.actionbar_bankuai_title).setOnClickListener(onBtnListener);
    }
}
