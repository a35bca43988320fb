/*
 * Stand-in written for this project, not the image selector library: a list of the image files
 * in the device's picture folders (Pictures and DCIM). The user ticks up to max_select_count of
 * them and "完成" returns their absolute paths under EXTRA_RESULT. No camera, no grid.
 */
package me.nereo.multi_image_selector;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

/**
 * Collects image files from Pictures and DCIM, sorted newest first, as a checkbox list capped at
 * max ticks; the button returns the ticked paths in list order, not in tap order.
 */
public class MultiImageSelectorActivity extends Activity {

	/**
	 * This stub never reads show_camera or select_count_mode, so every call acts as multi-select
	 * with no camera, unlike the library, which honours both extras.
	 */
	public static final String EXTRA_SHOW_CAMERA = "show_camera";
	public static final String EXTRA_SELECT_COUNT = "max_select_count";
	public static final String EXTRA_SELECT_MODE = "select_count_mode";
	public static final String EXTRA_RESULT = "select_result";
	public static final int MODE_MULTI = 1;

	private final ArrayList<String> paths = new ArrayList<String>();
	private ListView list;
	private int max;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		max = getIntent().getIntExtra(EXTRA_SELECT_COUNT, 9);
		List<File> files = new ArrayList<File>();
		find(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), files);
		find(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), files);
		// 最新的在前
		Collections.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				long d = b.lastModified() - a.lastModified();
				return d > 0 ? 1 : d < 0 ? -1 : 0;
			}
		});
		List<String> names = new ArrayList<String>();
		for (File f : files) {
			paths.add(f.getAbsolutePath());
			names.add(f.getName());
		}
		list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (list.isItemChecked(position) && list.getCheckedItemCount() > max) {
					list.setItemChecked(position, false);
					Toast.makeText(MultiImageSelectorActivity.this, "最多选择" + max + "张",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		Button done = new Button(this);
		done.setText("完成");
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<String> result = new ArrayList<String>();
				SparseBooleanArray checked = list.getCheckedItemPositions();
				for (int i = 0; i < paths.size(); i++) {
					if (checked.get(i))
						result.add(paths.get(i));
				}
				setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, result));
				finish();
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(list, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(done, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		setContentView(layout);
	}

	private void find(File dir, List<File> out) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				find(f, out);
			else if (f.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|webp)"))
				out.add(f);
		}
	}
}
