/*
 * Lets the user browse local folders and pick one, returning its absolute path to the host as a
 * SELECTED_FOLDER extra with RESULT_OK. The starting folder comes from saved state, then a start
 * intent, then the host activity's intent, falling back to external storage. Each navigation step
 * sets currentDir, calls reloadFiles to rebuild the shared files list (folders first, then files,
 * each sorted by name ignoring case), then calls refreshList to push it to the adapter and the
 * path label. createView must run before refreshList, which reads rootView. Where document access
 * is required, picking or creating a folder on the SD card can show NeedsAccessDialog instead.
 */
package com.valrezo.FolderSync.WiFi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrezo.FolderSync.SdCardAccess;
import com.valrezo.FolderSync.SdCardFiles;
import com.valrezo.FolderSync.ui.ListViewHost;
import com.valrezo.SyncFolders.R;
import com.valrezo.tools.ExternalStorage;
import com.valrezo.tools.Features;
import com.valrezo.tools.Logger;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalFolderBrowseBase extends HostDiscoveryDialogs implements View.OnCreateContextMenuListener, FolderListener
{
	/**
	 * Filesystem root: clickUp stops climbing once currentDir equals it, so getParentFile is never
	 * asked for the parent of the root.
	 */
	private static final File rootDir = new File("/");

	// compares files by their names, ignoring case
	private static final Comparator<File> fileNameComparator = new Comparator<File>()
	{
		@Override
		public int compare(File a, File b)
		{
			return compareByName(a, b);
		}

		public int compareByName(File a, File b)
		{
			// Example: "apple" sorts before "Banana" because case is ignored, while a plain
			// compareTo would put "Banana" first.
			return a.getName().compareToIgnoreCase(b.getName());
		}
	};

	/**
	 * All instances share these icons through static fields; setup decodes all eleven together,
	 * and only while computerIcon is still null.
	 */
	private static Bitmap computerIcon = null;
	private static Bitmap folderIcon = null;
	private static Bitmap archiveIcon = null;
	private static Bitmap audioIcon = null;
	private static Bitmap codeIcon = null;
	private static Bitmap documentIcon = null;
	private static Bitmap graphicIcon = null;
	private static Bitmap otherIcon = null;
	private static Bitmap photoIcon = null;
	private static Bitmap movieIcon = null;
	private static Bitmap webIcon = null;

	/**
	 * Stored by createView so the static FileListAdapter can inflate rows; rows cannot be drawn
	 * before createView has run.
	 */
	private static LayoutInflater inflater = null;

	private View rootView = null;

	private Intent startIntent = null;

	/**
	 * Created on the first refreshList and wrapped around files itself, so notifyDataSetChanged is
	 * enough to show a reload.
	 */
	private FileListAdapter adapter = null;
	/**
	 * Rebuilt in place by reloadFiles and never replaced, since the adapter and getFiles hand out
	 * this same reference.
	 */
	private ArrayList<File> files;

	/**
	 * Folder being shown; changed by restore, item clicks, clickUp and the context menu's navigate
	 * item.
	 */
	private File currentDir;

	/**
	 * Without a start intent, setup reads the starting folder from the host activity's intent.
	 */
	public LocalFolderBrowseBase(ListViewHost host)
	{
		files = new ArrayList<File>();
		this.hostActivity = host;
		currentDir = Environment.getExternalStorageDirectory();
	}

	public LocalFolderBrowseBase(ListViewHost host, Intent startIntent)
	{
		files = new ArrayList<File>();
		this.hostActivity = host;
		// When not null, this intent takes the place of the activity's intent in setup.
		this.startIntent = startIntent;
		currentDir = Environment.getExternalStorageDirectory();
	}

	public void setup(Bundle savedInstanceState)
	{
		if (computerIcon == null)
		{
			computerIcon = BitmapFactory.decodeResource(hostActivity.getContext().getResources(), R.drawable.computer);
			folderIcon = BitmapFactory.decodeResource(hostActivity.getContext().getResources(), R.drawable.folder);
			archiveIcon = BitmapFactory.decodeResource(hostActivity.getContext().getResources(), R.drawable.archive);
			audioIcon = BitmapFactory.decodeResource(hostActivity.getContext().getResources(), R.drawable.audio);
			codeIcon = BitmapFactory.decodeResource(hostActivity.getContext().getResources(), R.drawable.code);
			documentIcon = BitmapFactory.decodeResource(hostActivity.getContext().getResources(), R.drawable.document);
			graphicIcon = BitmapFactory.decodeResource(hostActivity.getContext().getResources(), R.drawable.graphic);
			otherIcon = BitmapFactory.decodeResource(hostActivity.getContext().getResources(), R.drawable.other);
			photoIcon = BitmapFactory.decodeResource(hostActivity.getContext().getResources(), R.drawable.photo);
			movieIcon = BitmapFactory.decodeResource(hostActivity.getContext().getResources(), R.drawable.movie);
			webIcon = BitmapFactory.decodeResource(hostActivity.getContext().getResources(), R.drawable.web);
		}

		// State is restored before reloadFiles so the list shows the restored folder; a saved
		// bundle wins over either intent.
		if (savedInstanceState != null)
		{
			restoreFromBundle(savedInstanceState);
		} else if (startIntent != null)
		{
			restoreFromIntent(startIntent);
		} else
		{
			Intent intent = hostActivity.getActivity().getIntent();
			restoreFromIntent(intent);
		}
		reloadFiles();
	}

	@Override
	public void reshowDialog()
	{
		super.reshowDialog();
		// Passing false keeps the scroll position; the first call also creates the adapter and
		// wires up the ListView.
		refreshList(false);
	}

	public View createView(LayoutInflater inflater, Bundle savedInstanceState)
	{
		LocalFolderBrowseBase.inflater = inflater;
		rootView = inflater.inflate(R.layout.local_folder_activity, null);

		ImageView im = (ImageView) rootView.findViewById(R.id.local_up);
		im.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickUp(v);

			}

		});
		im = (ImageView) rootView.findViewById(R.id.local_new_folder);
		im.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickNewFolder(v);

			}

		});
		im = (ImageView) rootView.findViewById(R.id.local_select_folder);
		im.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickSelectFolder(v);

			}

		});
		rootView.findViewById(R.id.invisible_button).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The overlay hides itself on its first tap and stays gone for this view.
				v.setVisibility(View.GONE);
			}
		});
		TextView tv = (TextView) rootView.findViewById(R.id.balloon_text);
		SyncDirection direction = SyncSettings.getCreateDirection(hostActivity.getContext());

		// Any direction other than the two one-way ones gets the two-way prompt.
		if (direction == SyncDirection.HostToAndroid)
			tv.setText(R.string.select_destination_folder_local);
		else if (direction == SyncDirection.AndroidToHost)
			tv.setText(R.string.select_source_folder_local);
		else
			tv.setText(R.string.select_twoway_folder_local);

		setupNavigationButtons(hostActivity.getContext(), rootView);
		return rootView;
	}

	/**
	 * Only the folder path is saved here; it is read back from the same key in restoreFromBundle.
	 */
	@Override
	public void saveState(Bundle outState)
	{
		super.saveState(outState);
		outState.putString("CURRENT_PATH", currentDir.getAbsolutePath());
	}

	public Object getFiles()
	{
		// Returns the live list rather than a copy, so callers see every later reload.
		return files;

	}

	private void restoreFromBundle(Bundle savedInstanceState)
	{
		super.restoreState(savedInstanceState);
		String curPath = savedInstanceState.getString("CURRENT_PATH");
		// A missing or empty path falls back to external storage; any other path is used without
		// an existence check, and reloadFiles then shows an empty list if it is gone.
		if (curPath == null || curPath.equals(""))
		{
			currentDir = Environment.getExternalStorageDirectory();
		} else
		{
			currentDir = new File(savedInstanceState.getString("CURRENT_PATH"));
		}
	}

	private void restoreFromIntent(Intent i)
	{
		super.restoreState(i.getExtras());

		String curPath = i.getStringExtra("CURRENT_PATH");
		if (curPath == null || curPath.equals(""))
		{
			currentDir = Environment.getExternalStorageDirectory();

		} else
		{
			File selectedDirectory = new File(curPath);
			// Falls back when the path does not exist or names a file rather than a folder.
			if (!selectedDirectory.exists() || !selectedDirectory.isDirectory())
			{
				currentDir = Environment.getExternalStorageDirectory();

			} else
			{
				currentDir = selectedDirectory;
			}

		}
	}

	private void reloadFiles()
	{
		files.clear();
		ArrayList<File> dirs = new ArrayList<File>();
		ArrayList<File> fils = new ArrayList<File>();
		// If the folder is missing or unreadable, or listFiles returns null, files stays empty
		// after the clear.
		if (currentDir.exists() && currentDir.canRead())
		{
			File[] filesAndDirs = currentDir.listFiles();
			if (filesAndDirs != null)
			{
				for (File f : filesAndDirs)
				{
					// Entries that are neither folder nor regular file are dropped.
					if (f.isDirectory())
					{
						dirs.add(f);
					} else if (f.isFile())
					{
						fils.add(f);
					}
				}
			}
			Collections.sort(dirs, fileNameComparator);
			Collections.sort(fils, fileNameComparator);

			// Example: entries b.txt, Music, a.jpg and docs end up as docs, Music, a.jpg, b.txt.
			files.addAll(dirs);
			files.addAll(fils);

		}
	}

	private void refreshList(boolean resetPosition)
	{
		Context c = hostActivity.getContext();

		// While bindingDisabled is set, neither the adapter nor the path label is touched, but the
		// button bar below still refreshes its drawable state.
		if (!bindingDisabled)
		{
			// The adapter and ListView settings are applied once; the context menu listener set
			// here is this class.
			if (adapter == null)
			{
				adapter = new FileListAdapter(c, R.layout.local_folder_row, R.id.local_text, files);
				hostActivity.setAdapter(adapter);
				ListView lv = hostActivity.getListView();
				lv.setDivider(null);
				lv.setSelector(R.drawable.list_selector_background);
				lv.setOnCreateContextMenuListener(this);
			} else
			{
				adapter.notifyDataSetChanged();
				// True after changing folder, so the new listing starts at the top.
				if (resetPosition)
				{
					ListView lv = hostActivity.getListView();
					lv.setSelectionAfterHeaderView();
				}

			}

			TextView tvPath = (TextView) rootView.findViewById(R.id.local_browse_path);
			if (tvPath != null)
			{
				tvPath.setText(currentDir.getAbsolutePath());
				// Selected state lets a long path scroll in the label.
				tvPath.setSelected(true);
			}
		}
		RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.button_bar_layout);
		rl.refreshDrawableState();
	}

	protected void onItemClick(ListView l, View v, int position, long id)
	{
		File selectedFile = adapter.getItem(position);
		// Clicking a folder enters it; clicking a file only shows a hint, since only folders can
		// be chosen.
		if (selectedFile.isDirectory())
		{
			currentDir = selectedFile;
			reloadFiles();
			refreshList(true);
		} else
		{
			Toast.makeText(hostActivity.getContext(), hostActivity.getContext().getString(R.string.selectFoldersNotFiles), Toast.LENGTH_LONG).show();
		}
	}

	public void clickUp(View v)
	{
		// At the root nothing happens, so currentDir never becomes null.
		if (!currentDir.equals(rootDir))
		{
			currentDir = currentDir.getParentFile();
			reloadFiles();
			refreshList(true);
		}
	}

	public void clickNewFolder(View v)
	{
		// 16 is the id that handleDialogId builds the new-folder dialog for.
		handleDialogId(16);
	}

	public void clickSelectFolder(View v)
	{
		if(Features.requiresDocumentAccess())
		{
			// On the SD card path, the access prompt is shown instead of returning a result until
			// it has been dismissed once; off the SD card the path is returned directly.
			if (SdCardFiles.isInSdCardPath(currentDir.getAbsolutePath()) && !SyncSettings.isPromptDismissed())
			{
				FragmentManager fm = hostActivity.getActivity().getFragmentManager();
				NeedsAccessDialog.newInstance(this).show(fm, "na");
			} else
			{
				Intent result = new Intent();
				result.putExtra("SELECTED_FOLDER", currentDir.getAbsolutePath());
				hostActivity.handleResult(Activity.RESULT_OK, result);
			}
		}
		else
		{
			Intent result = new Intent();
			result.putExtra("SELECTED_FOLDER", currentDir.getAbsolutePath());
			hostActivity.handleResult(Activity.RESULT_OK, result);
		}
	}

	private void returnSelectedFolder(File f)
	{
		// Used by the context menu, which can select a folder row without entering it.
		Intent result = new Intent();
		result.putExtra("SELECTED_FOLDER", f.getAbsolutePath());
		hostActivity.handleResult(Activity.RESULT_OK, result);
	}

	/// implements OnCreateContextMenuListener
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Only folder rows get a menu; item ids 0 and 1 must match the cases in onContextMenuItem.
		// Failures such as an unexpected menuInfo type are logged, not thrown.
		try
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int position = info.position;
			File fileEntry = files.get(position);
			if (fileEntry.isDirectory())
			{
				menu.setHeaderTitle(R.string.local_folder);
				menu.add(0, 0, 0, R.string.select_folder);
				menu.add(0, 1, 1, R.string.navigate);
			}
		} catch (Exception e)
		{
			Logger.logException(e);
		}
	}

	public boolean onContextMenuItem(MenuItem item)
	{
		// Always returns true, even for an unknown id or after a logged exception.
		try
		{
			int id = item.getItemId();

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int position = info.position;
			File fileEntry;
			switch (id)
			{
				case 0:

					// Selects the row's entry directly; only folder rows get this menu.
					fileEntry = files.get(position);
					returnSelectedFolder(fileEntry);
					break;
				case 1:
					fileEntry = files.get(position);
					// The folder check is repeated here before navigating.
					if (fileEntry.isDirectory())
					{
						currentDir = fileEntry;
						reloadFiles();
						refreshList(true);
					}
					break;

			}
		} catch (Exception e)
		{
			Logger.logException(e);
		}
		return true;
	}

	@Override
	public boolean handleDialogId(int id)
	{
		try
		{
			final Context c = hostActivity.getContext();

			// Only id 16 is handled; any other id, or an exception while building the dialog,
			// returns false.
			switch (id)
			{
				case 16:
				{
					final View dialogView = LayoutInflater.from(c).inflate(R.layout.create_folder_dialog, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(c);
					builder.setTitle(c.getString(R.string.enter_folder));

					builder.setView(dialogView).setPositiveButton(c.getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							String folderName = ((EditText) dialogView.findViewById(R.id.folder_edit)).getText().toString();
							// An empty name closes the dialog without creating anything.
							if (folderName.length() > 0)
							{
								// Requires all three: document access is needed, the folder is on
								// the SD card path, and the card still needs an access grant.
								if(Features.requiresDocumentAccess() && SdCardFiles.isInSdCardPath(currentDir.getAbsolutePath()) && ExternalStorage.sdCardNeedsAccessGrant(hostActivity.getContext(), null))
								{
									if(!SyncSettings.isPromptDismissed())
									{
										FragmentManager fm = hostActivity.getActivity().getFragmentManager();
										NeedsAccessDialog.newInstance(LocalFolderBrowseBase.this).show(fm, "na");
									}
									else
									{
										// Once the prompt has been dismissed,
										// SdCardFiles.refreshDirectory gets the parent path and
										// the new name before the list reloads.
										SdCardFiles.refreshDirectory(currentDir.getAbsolutePath(), folderName);
										reloadFiles();
										refreshList(false);
									}
								}
								// The name is joined to the current path with a slash; mkdir
								// creates a single level, and the reload shows whether it
								// appeared.
								File f = new File(currentDir.getAbsolutePath() + "/" + folderName);
								f.mkdir();
								reloadFiles();
								refreshList(false);
							}
							// Every outcome of the OK button, including an empty name, ends by
							// dismissing through dialogState.
							LocalFolderBrowseBase.this.dialogState.dismissDialog();
						}
					});
					builder.setNegativeButton(hostActivity.getContext().getString(R.string.cancel), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							LocalFolderBrowseBase.this.dialogState.dismissDialog();
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							LocalFolderBrowseBase.this.dialogState.dismissDialog();
						}
					});
					// Shown through dialogState, which the OK, cancel and back-out handlers all
					// dismiss.
					dialogState.showDialog(id, builder.create());
					return true;
				}
			}
		} catch (Exception e)
		{
			Logger.logException(e);
		}
		return false;
	}
	
	/**
	 * The host-discovery callbacks inherited from the base class do nothing in this local browser.
	 */
	@Override
	public void onHostsListed(List<HostInfo> hostList)
	{

	}

	@Override
	public void onHostFound(HostInfo hi)
	{

	}

	@Override
	public void onHostState(HostInfo hi, boolean unlocked)
	{

	}

	@Override
	protected void onHostServiceReady()
	{

	}

	@Override
	protected void onHostServiceLost()
	{

	}

	private static class FileListAdapter extends ArrayAdapter<File>
	{

		FileListAdapter(Context context, int resource, int textViewResourceId, ArrayList<File> objects)
		{
			super(context, resource, textViewResourceId, objects);
		}

		private FileListAdapter()
		{
			super(null, 0);
		}

		/// Reuses row views through a ViewHolder
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// New rows are inflated with the static inflater, and their views are cached in a
			// ViewHolder tag so recycled rows skip findViewById. Any exception is logged and null
			// is returned.
			try
			{
				View v;
				ViewHolder holder;
				File listItem = getItem(position);
				if (convertView == null)
				{
					v = LocalFolderBrowseBase.inflater.inflate(R.layout.local_folder_row, null);
					holder = new ViewHolder();
					holder.icon = (ImageView) v.findViewById(R.id.local_icon);
					holder.nameView = (TextView) v.findViewById(R.id.local_text);
					holder.sizeView = (TextView) v.findViewById(R.id.local_size);
					holder.modifiedView = (TextView) v.findViewById(R.id.local_modified);
					v.setTag(holder);
				} else
				{
					v = convertView;
					holder = (ViewHolder) v.getTag();
				}

				if (listItem.isFile())
				{
					long size = listItem.length();
					// Binary units: 1536 bytes is at least 1024 and under 1048576, so it shows as
					// 1.50 KB; the decimal separator follows the default locale.
					if (size < 1024)
						holder.sizeView.setText(String.format("%d B", size));
					else if (size < 1048576)
						holder.sizeView.setText(String.format("%.2f KB", (size / 1024.0)));
					else if (size < 1073741824)
						holder.sizeView.setText(String.format("%.2f MB", (size / 1048576.0)));
					else
						holder.sizeView.setText(String.format("%.2f GB", (size / 1073741824.0)));
				} else if (listItem.isDirectory())
				{
					// Cleared for folders so a recycled row does not keep an earlier file's size.
					holder.sizeView.setText("");
				}

				holder.icon.setImageBitmap(iconFor(listItem));
				holder.nameView.setText(listItem.getName());
				long time = listItem.lastModified();


				// java.sql.Date extends java.util.Date, so DateFormat formats it as a short date
				// and time in the default locale.
				Date d = new Date(time);
				DateFormat dtFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
				holder.modifiedView.setText(dtFormatter.format(d));
				return v;
			} catch (Exception e)
			{
				Logger.logException(e);
				return null;
			}
		}

		class ViewHolder
		{
			ImageView icon;
			TextView nameView;
			TextView sizeView;
			TextView modifiedView;
		}

		private Bitmap iconFor(File f)
		{
			// Folders get the folder icon and files get an icon chosen by kind; other kinds, and
			// entries that are neither, fall through to otherIcon.
			if (f.isDirectory())
			{
				return folderIcon;
			} else if (f.isFile())
			{
				switch (SyncFileHelper.getFileKind(f))
				{
					case Archive:
						return archiveIcon;
					case Audio:
						return audioIcon;
					case Code:
						return codeIcon;
					case Document:
						return documentIcon;
					case Graphic:
						return graphicIcon;
					case Photo:
						return photoIcon;
					case Video:
						return movieIcon;
					case Web:
						return webIcon;
				}
			}
			return otherIcon;
		}
	}

	/**
	 * A prompt that cannot be cancelled and asks the user to grant SD card access. One button
	 * calls SdCardAccess.requestSdCardAccess and the other opens an information page in a browser;
	 * exceptions from either are swallowed.
	 */
	@SuppressLint("NewApi")
	public static class NeedsAccessDialog extends DialogFragment
	{
		public static NeedsAccessDialog newInstance(LocalFolderBrowseBase listener)
		{
			NeedsAccessDialog frag = new NeedsAccessDialog();
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			setCancelable(false);

			final Activity a = getActivity();

			AlertDialog dlg = null;
			// With no attached activity, null is returned and no dialog is built.
			if (a != null)
			{
				AlertDialog.Builder ad = new AlertDialog.Builder(a).setTitle(getString(R.string.lollipop_access_title)).setMessage(R.string.lollipop_access_message).setPositiveButton(getString(R.string.grant_access), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();

						try
						{
							SdCardAccess.requestSdCardAccess(a);
						} catch (Exception e)
						{
						}

					}
				}).setNegativeButton(R.string.more_info, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						try
						{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW);
							browserIntent.setData(Uri.parse("http://www.syncapp.example/sd-card-access"));
							startActivity(browserIntent);
						} catch (Exception e)
						{
						}
					}
				});

				dlg = ad.create();
			}
			return dlg;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		// Only request code 42 with RESULT_OK is passed to SdCardAccess.verifySdCardAccess; all
		// other results are ignored.
		if(requestCode == 42 && resultCode == Activity.RESULT_OK)
		{
			SdCardAccess.verifySdCardAccess(hostActivity.getActivity(), resultData);
		}
	}

	/**
	 * Called from the fragment after its activity is created; nothing needs restoring here.
	 */
	public void onViewStateRestored(Bundle bundle)
	{

	}

}
