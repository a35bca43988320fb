/*
 * Screen for composing a new forum post with a title, body, optional type, optional watermark flag
 * and up to nine pictures chosen through a multi-image selector. Tapping the right-hand title-bar
 * text checks the title and content, shows the inherited progress dialog and starts a background
 * thread that hands every field, the picture list and okresphandler to HttpUtil.newThread.
 * postinfo and uploadFile report their outcome to okresphandler as message 0 for success or 1 for
 * failure, and the handler dismisses the dialog and calls show_result. imagelist is shared by the
 * grid adapter, the long-click removal and onActivityResult, which replaces it wholesale with each
 * new selection.
 */
package com.jalsaren.banma.topic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsaren.android.widget.DialogActivity;
import com.jalsaren.android.widget.TitleBar;
import com.jalsaren.android.widget.TypeSelectPopupWindow;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.AppUtils;
import com.jalsaren.banma.util.ScreenSizeTool;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.httputil.HttpUtil;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNewTopicActivity extends DialogActivity {
    final String okhttpTag = "fatie";
    TitleBar title;
    EditText topicTitle;
    EditText topicContent;
    /**
     * Local file paths of the chosen pictures; the adapter reads this field on every call, so
     * reassigning it in onActivityResult is enough for the grid to pick up the new list.
     */
    List<String> imagelist = new ArrayList<String>();
    GridView imageGrid;
    ImageGridAdapter adapter;

    RelativeLayout tipContent;
    TextView errorTipText;
    TextView tiplable;
    /**
     * Cell side length in pixels, recomputed by the adapter on every getView call.
     */
    int imgWidth = 0;
    private static final MediaType MEDIA_TYPE_PNG = MediaType
            .parse("image/png");
    CheckBox watermarkflag;
    TextView topicType;
    /**
     * Topic type sent with the post; stays "0" unless the type picker returns a result.
     */
    String typeid = "0";
    String fid = "";
    String typeArray;
    /**
     * Request code that ties the image selector's result back to the picture branch of
     * onActivityResult.
     */
    int REQUEST_IMAGE = 300001;
    /**
     * Sent as "1" when the watermark box is checked at submit time, otherwise left at "0".
     */
    String watermark = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras come from the launching Intent and are null when the caller did not supply
        // them.
        fid = getIntent().getStringExtra("fid");
        typeArray =  getIntent().getStringExtra("typeArray");
        setContentView(R.layout.activity_fatie);
        tipContent = (RelativeLayout) findViewById(R.id.errorcontent);
        topicTitle = (EditText) findViewById(R.id.topic_title);
        topicType = (TextView) findViewById(R.id.topic_type);
        topicContent = (EditText) findViewById(R.id.topic_content);
        watermarkflag = (CheckBox) findViewById(R.id.watermarkflag);
        title = (TitleBar) findViewById(R.id.layout_title_bar);
        title.showCommonTitleBar("新帖", R.drawable.back,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, 0, null);
        title.showRightText("完成", new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact empty string is rejected; a title or body made only of spaces
                // passes this check.
                if ("".equals(topicTitle.getText().toString())) {
                    errorTip("请输入标题");
                    return;
                }
                if ("".equals(topicContent.getText().toString())) {
                    errorTip("请输入内容");
                    return;
                }
                if (watermarkflag.isChecked()) {
                    watermark = "1";
                }
                dialog.show();
                // The request runs on its own thread so that network work stays off the main
                // thread; the field text is read on that thread, and okresphandler is passed as
                // the last argument.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HttpUtil.newThread(imagelist, SystemSetting.BANMA_URL + "forum/newThread", fid, "0", typeid, watermark, SystemSetting.token, topicTitle.getText().toString(), topicContent.getText().toString(), AppUtils.getTokenID(), "android", okresphandler);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
        imageGrid = (GridView) findViewById(R.id.img_list);
        imageGrid.setSelector(getResources().getDrawable(R.drawable.listcell_hintcolor));
        adapter = new ImageGridAdapter(this);
        imageGrid.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // The add cell carries "plus" under this key; picture cells instead carry their
                // list index under R.id.cell_subthread_name.
                String tag = (String) view.getTag(R.id.addhealfund_edit_btn);
                if (!"plus".equals(tag)) {
                    int tempid = (Integer) view.getTag(R.id.cell_subthread_name);
                    // tempid is unboxed to an int, so this removes by index rather than by value;
                    // for example, long-pressing the second picture removes element 1.
                    imagelist.remove(tempid);
                    adapter.notifyDataSetChanged();
                }
                // Returning true consumes the long press, so no item click follows it, including
                // on the add cell.
                return true;
            }
        });
        imageGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String tag = (String) view.getTag(R.id.addhealfund_edit_btn);
                // Only the add cell reacts to a tap; tapping a picture cell does nothing.
                if ("plus".equals(tag)) {
                    Intent intent = new Intent(AddNewTopicActivity.this, MultiImageSelectorActivity.class);
                    // 是否显示调用相机拍照
                    intent.putExtra("show_camera", true);
                    // 最大图片选择数量
                    intent.putExtra("max_select_count", 9);
                    // 设置模式 (单选/多选)
                    intent.putExtra("select_count_mode", MultiImageSelectorActivity.MODE_MULTI);
                    startActivityForResult(intent, REQUEST_IMAGE);
                }
            }
        });

        imageGrid.setAdapter(adapter);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen at once, without asking about unsaved text or pictures.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the type picker and passes typeArray through unchanged; the chosen id and name come
     * back in onActivityResult under SystemSetting.TYPESELECT.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topic_type:
                Intent typeselectpopview = new Intent(AddNewTopicActivity.this, TypeSelectPopupWindow.class);
                typeselectpopview.putExtra("typeArray", typeArray);
                startActivityForResult(typeselectpopview, SystemSetting.TYPESELECT);
                break;
            default:
                break;
        }
    }

    /**
     * Created without an explicit Looper, so it binds to the thread that builds the activity's
     * fields, which for an activity is the main thread; that is why network callbacks can safely
     * reach UI code through it.
     */
    Handler okresphandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 means success; every other value, in practice 1, is treated as failure.
            if (msg.what == 0) {
                dialog.dismiss();
                show_result(true);
            } else {
                dialog.dismiss();
                show_result(false);
            }
        }
    };

    public void postinfo(RequestBody requestBody) {
        String url = SystemSetting.BANMA_URL + "forum/newThread";
        Log.i("smartcity", url);
        dialog.show();
        // The callback runs on an OkHttp worker thread, not on the main thread.
        HttpUtil.okHttpPost(url, okhttpTag, requestBody, new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.i("banma_newThread", "onFailure ");
                dialog.dismiss();
                okresphandler.sendEmptyMessage(1);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                dialog.dismiss();
                // The body is read before the status is checked, so the response is logged whether
                // or not the request succeeded.
                final String resStr = response.body().string();
                Log.i("banma_newThread", "onResponse " + resStr);
                if (response.isSuccessful()) {
                    // The result is posted through okresphandler so that show_result runs on the
                    // main thread.
                    if (response.code() == 200) {
                        okresphandler.sendEmptyMessage(0);
                    } else {
                        okresphandler.sendEmptyMessage(1);
                    }
                } else {
                    okresphandler.sendEmptyMessage(1);
                }
            }
        });
    }

    /**
     * On success a "+20" toast is shown and the screen closes; on failure a result dialog is
     * shown, and its ok button both closes the dialog and finishes the activity, so in both cases
     * the user leaves this screen.
     */
    public void show_result(boolean Success) {
        String title;
        if (Success) {
            title = "提交成功";
        } else {
            title = "提交失败";
        }
        if (Success) {
            showCustomToast("+20", title);
            finish();
        } else {
            showResultDialog(title);
            ok.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    resultDialog.dismiss();
                    finish();
                }
            });
            resultDialog.show();
        }
    }

    /**
     * Slides the error banner down from one banner height above its position over 500 ms, then
     * schedules a slide back up after 3000 ms; each call posts its own hide task, so rapid calls
     * each trigger a later hide.
     */
    public void errorTip(String errorinfo) {
        errorTipText = (TextView) findViewById(R.id.errortip);
        errorTipText.setText(errorinfo);
        TranslateAnimation mShowAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF,
                0.0f);
        mShowAction.setDuration(500);
        tipContent.startAnimation(mShowAction);
        tipContent.setVisibility(View.VISIBLE);
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                TranslateAnimation mHiddenAction = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                        0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                        -1);
                mHiddenAction.setDuration(500);
                tipContent.startAnimation(mHiddenAction);
                tipContent.setVisibility(View.GONE);
            }
        };
        handler.postDelayed(runnable, 3000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            // The new list replaces the old one rather than being added to it, so previously
            // chosen pictures remain only if the selector returns them again.
            imagelist = data.getStringArrayListExtra("select_result");
            adapter.notifyDataSetChanged();
        }
        if (requestCode == SystemSetting.TYPESELECT && resultCode == RESULT_OK) {
            typeid = data.getStringExtra("typeid");
            topicType.setText(data.getStringExtra("typename"));
        }
    }

    /**
     * Builds a multipart/form-data POST by hand and blocks on the network, so it has to be called
     * off the main thread. fid, tid, typeid, token, mac and dev must be non-null and are written
     * with writeBytes, which keeps only the low byte of each char, so they are expected to be
     * ASCII; title and content are encoded as UTF-8 instead.
     */
    public void uploadFile(List<String> picPaths, String requestURL, String fid, String tid, String typeid, String token, String title, String content, String mac, String dev) {
        String BOUNDARY = UUID.randomUUID().toString();
        String PREFIX = "--";
        String LINEND = "\r\n";
        String MULTIPART_FROM_DATA = "multipart/form-data";
        // 10000 * 10000 = 100,000,000 ms, roughly 27.8 hours, used for both the connect and the
        // read timeout.
        int TIME_OUT = 10000 * 10000;

        HttpURLConnection conn = null;
        try {
            URL uri = new URL(requestURL);
            conn = (HttpURLConnection) uri.openConnection();
            conn.setReadTimeout(TIME_OUT);
            conn.setConnectTimeout(TIME_OUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + ";boundary=" + BOUNDARY);
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // Holds the opening delimiter "--" + BOUNDARY + CRLF, written before each text field
            // so that every part starts on its own boundary line.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(PREFIX).append(BOUNDARY).append(LINEND);
            dos.write(stringBuffer.toString().getBytes());
            dos.writeBytes("Content-Disposition: form-data; name=\"fid\"" + LINEND);
            dos.writeBytes(LINEND);
            dos.writeBytes(fid);
            dos.writeBytes(LINEND);

            dos.write(stringBuffer.toString().getBytes());
            dos.writeBytes("Content-Disposition: form-data; name=\"tid\"" + LINEND);
            dos.writeBytes(LINEND);
            dos.writeBytes(tid);
            dos.writeBytes(LINEND);

            dos.write(stringBuffer.toString().getBytes());
            dos.writeBytes("Content-Disposition: form-data; name=\"typeid\"" + LINEND);
            dos.writeBytes(LINEND);
            dos.writeBytes(typeid);
            dos.writeBytes(LINEND);

            dos.write(stringBuffer.toString().getBytes());
            dos.writeBytes("Content-Disposition: form-data; name=\"token\"" + LINEND);
            dos.writeBytes(LINEND);
            dos.writeBytes(token);
            dos.writeBytes(LINEND);

            dos.write(stringBuffer.toString().getBytes());
            dos.writeBytes("Content-Disposition: form-data; name=\"title\"" + LINEND);
            dos.writeBytes(LINEND);
            dos.write(title.getBytes("UTF-8"));
            dos.writeBytes(LINEND);

            dos.write(stringBuffer.toString().getBytes());
            dos.writeBytes("Content-Disposition: form-data; name=\"content\"" + LINEND);
            dos.writeBytes(LINEND);
            dos.write(content.getBytes("UTF-8"));
            dos.writeBytes(LINEND);

            dos.write(stringBuffer.toString().getBytes());
            dos.writeBytes("Content-Disposition: form-data; name=\"mac\"" + LINEND);
            dos.writeBytes(LINEND);
            dos.writeBytes(mac);
            dos.writeBytes(LINEND);

            dos.write(stringBuffer.toString().getBytes());
            dos.writeBytes("Content-Disposition: form-data; name=\"dev\"" + LINEND);
            dos.writeBytes(LINEND);
            dos.writeBytes(dev);
            dos.writeBytes(LINEND);


            // Each picture becomes one "pics" part named after its file and declared as image/png,
            // whatever its real format; with an empty list only the text fields are sent.
            for (int i = 0; i < picPaths.size(); i++) {
                File file = new File(picPaths.get(i));
                StringBuffer sb = new StringBuffer();
                sb.append(PREFIX);
                sb.append(BOUNDARY);
                sb.append(LINEND);
                sb.append("Content-Disposition: form-data; name=\"pics\"; filename=\"" + file.getName() + "\"" + LINEND);
                sb.append("Content-Type: image/png" + LINEND);
                sb.append(LINEND);
                dos.write(sb.toString().getBytes());
                InputStream is = new FileInputStream(file);
                // The file stream is closed in finally, so a read failure partway through still
                // releases it before the IOException reaches the outer catch.
                try {
                    byte[] bytes = new byte[1024];
                    int len = 0;
                    while ((len = is.read(bytes)) != -1) {
                        dos.write(bytes, 0, len);
                    }
                } finally {
                    is.close();
                }
                dos.write(LINEND.getBytes());
            }
            // The closing delimiter adds a trailing "--" after the boundary, which marks the end
            // of the multipart body.
            dos.write((PREFIX + BOUNDARY + PREFIX + LINEND).getBytes());
            dos.flush();
            // getResponseCode sends the buffered body and waits for the server's status line.
            int res = conn.getResponseCode();
            dialog.dismiss();
            Log.e("TAG", "response code:" + res);
            if (res == 200) {
                InputStream inputStream = conn.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String result = "";
                String inputLine = null;
                // Lines are joined without separators; this is harmless for JSON, where line
                // breaks are only whitespace.
                while ((inputLine = reader.readLine()) != null) {
                    result += inputLine;
                }
                reader.close();
                inputStreamReader.close();
                inputStream.close();
                Log.e("TAG", "response code:" + result);
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // Success depends on the JSON body, not only on the HTTP status:
                    // {"resultCode":"0"} sends 0, {"resultCode":"1"} sends 1, and a body with no
                    // resultCode key throws JSONException and also sends 1.
                    if ("0".equals(jsonObj.getString("resultCode"))) {
                        okresphandler.sendEmptyMessage(0);
                    } else {
                        okresphandler.sendEmptyMessage(1);
                    }
                } catch (JSONException e) {
                    okresphandler.sendEmptyMessage(1);
                    e.printStackTrace();
                }
            } else {
                okresphandler.sendEmptyMessage(1);
            }
        } catch (MalformedURLException e) {
            okresphandler.sendEmptyMessage(1);
            e.printStackTrace();
        } catch (IOException e) {
            okresphandler.sendEmptyMessage(1);
            e.printStackTrace();
        } finally {
            // The connection is released whether the request succeeded, failed or threw.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Shows one cell per chosen picture followed by a trailing add cell, which opens the image
     * selector.
     */
    class ImageGridAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ImageGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The extra position is the add cell, so an empty list still shows one cell.
            return imagelist.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Valid only for positions below imagelist.size(); the add cell's position has no
            // entry in the list.
            return imagelist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // The add cell has only keyed tags, so its plain getTag() is null and it is never
            // reused as a picture cell; it always gets a fresh picture layout here.
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.cell_imgegrid, null);
                viewHolder = new ViewHolder();
                viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            String temp;
            // Four cells per row: screen width minus 25 dp, divided by 4 with integer division; if
            // the dp conversion gives 75 px on a 1080 px screen, each cell is 1005 / 4 = 251 px
            // square.
            imgWidth = (SystemSetting.screen_width - ScreenSizeTool.convertDpToPixels(25, context)) / 4;
            AbsListView.LayoutParams param = new AbsListView.LayoutParams(imgWidth,
                    imgWidth);
            // the cell after the last picture is the add-picture button
            if (position == imagelist.size()) {
                // The add cell is freshly inflated each time and replaces any recycled view, so
                // the holder obtained above is not used for it.
                convertView = inflater.inflate(R.layout.layout_addpic, null);
                convertView.setTag(R.id.addhealfund_edit_btn, "plus");
            } else {
                temp = imagelist.get(position);
                // Picasso loads the file at the cell size and center-crops it to a square, showing
                // the background color while it loads.
                Picasso.with(context)
                        .load(new File(temp))
                        .placeholder(R.color.bg)
                        .resize(imgWidth, imgWidth).centerCrop()
                        .into(viewHolder.image);
                // Stores the list index that the long-click handler uses to remove this picture.
                convertView.setTag(R.id.cell_subthread_name, position);
            }
            convertView.setLayoutParams(param);
            return convertView;
        }

        class ViewHolder {
            public ImageView image;
        }

    }


}
