/*
 * Lets the user browse folders on a networked host and pick one, using a host service and dialog
 * state it inherits. setup loads the shared icons, restores the path and host from a saved bundle
 * or an intent, and shows the progress dialog. Each navigation or create request goes to
 * wifiService, and its answer comes back through onFilesListed, which refills the shared item list
 * and redraws it. Discovery callbacks connect to the matching host and either browse at once or
 * show the password dialog. The picked path goes back through hostActivity.handleResult as the
 * SELECTED_FOLDER extra.
 */
package com.valrezo.FolderSync.WiFi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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

import com.valrezo.FolderSync.Launcher;
import com.valrezo.FolderSync.events.SyncNotifier;
import com.valrezo.FolderSync.ui.ListViewHost;
import com.valrezo.SyncFolders.R;
import com.valrezo.tools.Logger;

import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HostFolderFragment extends HostDiscoveryDialogs implements View.OnCreateContextMenuListener, FileListListener
{
	/**
	 * With no intent given, setup later falls back to the host activity's own intent for its
	 * starting path and host.
	 */
	public HostFolderFragment(ListViewHost a)
	{
		hostActivity = a;
	}

	/**
	 * This intent is used instead of the activity's intent, but a saved bundle passed to setup
	 * still takes precedence over it.
	 */
	public HostFolderFragment(ListViewHost a, Intent i)
	{
		hostActivity = a;
		intent = i;
	}

	private Launcher launcher = null;
	private View rootView = null;

	/**
	 * The icons are static so every instance and the static adapter share them; all are decoded
	 * together on the first setup call.
	 */
	private static Bitmap computerIcon = null;
	private static Bitmap folderHostIcon = null;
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
	 * Static because the static nested adapter reads it in getView, so createView must run before
	 * any row is drawn.
	 */
	private static LayoutInflater inflater = null;

	private Intent intent = null;

	private HostFolderAdapter adapter = null;
	/**
	 * The adapter is built on this same list instance, so onFilesListed clears and refills it in
	 * place and then calls notifyDataSetChanged.
	 */
	private ArrayList<SyncEntry> items = new ArrayList<SyncEntry>();

	/**
	 * An empty path asks the service for its top listing; clickUp treats "My Computer" and "/" as
	 * the top and will not go above them.
	 */
	private String currentPath = "";
	/**
	 * True only when state came from a saved bundle; onHostServiceReady then reuses a retained
	 * list or reloads currentPath rather than the top listing.
	 */
	private boolean restored = false;
	
	public void setup(Bundle bundle)
	{
		try
		{
			// If the activity is not a Launcher, the cast exception is swallowed and launcher
			// stays null.
			launcher = (Launcher) hostActivity.getActivity();
		}
		catch (Exception e)
		{
		}
		// One null check is enough, because all eleven bitmaps are set in the same block.
		if (computerIcon == null)
		{
			computerIcon = BitmapFactory.decodeResource(hostActivity.getContext().getResources(), R.drawable.computer);
			folderHostIcon = BitmapFactory.decodeResource(hostActivity.getContext().getResources(), R.drawable.folder_host);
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

		// A saved bundle comes first, then the constructor's intent, then the activity's intent.
		if (bundle != null)
			restoreFromBundle(bundle);
		else if (intent != null)
			restoreFromIntent(intent);
		else
			restoreFromIntent(hostActivity.getActivity().getIntent());
		
		// 32: "retrieving folder contents" progress dialog
		handleDialogId(32);
	}

	public View createView(LayoutInflater initInflater, Bundle bundle)
	{
		inflater = initInflater;

		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.host_folder_activity, null);

		ImageView upButton = (ImageView) rootView.findViewById(R.id.host_up);
		upButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickUp(v);
			}
		});

		ImageView newFolderButton = (ImageView) rootView.findViewById(R.id.host_new_folder);
		newFolderButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickNewFolder(v);
			}
		});

		ImageView selectButton = (ImageView) rootView.findViewById(R.id.host_select_folder);
		selectButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickSelectFolder(v);
			}
		});

		// Tapping this view sets it to GONE; nothing in this class makes it visible again.
		rootView.findViewById(R.id.invisible_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				v.setVisibility(View.GONE);
			}
		});
		TextView tv = (TextView) rootView.findViewById(R.id.balloon_text);
		SyncDirection dir = SyncSettings.getCreateDirection(hostActivity.getContext());
		// Only the two one-way directions get their own prompt; any other value gets the two-way
		// text.
		if (dir == SyncDirection.HostToAndroid)
			tv.setText(R.string.select_source_folder_host);
		else if (dir == SyncDirection.AndroidToHost)
			tv.setText(R.string.select_destination_folder_host);
		else
			tv.setText(R.string.select_twoway_folder_host);
		
		setupNavigationButtons(hostActivity.getContext(), rootView);
		return rootView;
	}

	/**
	 * The keys written here must match the ones read back in restoreFromBundle and
	 * restoreFromIntent.
	 */
	@Override
	public void saveState(Bundle b)
	{
		super.saveState(b);
		b.putString("CURRENT_PATH", currentPath);
		b.putParcelable("HostInfo", host);
	}

	/**
	 * Returned as a plain Object; onHostServiceReady accepts a retained value only if it is an
	 * ArrayList and casts it back to SyncEntry items.
	 */
	public Object getItems()
	{
		return items;
	}

	private void restoreFromBundle(Bundle b)
	{
		super.restoreState(b);
		String newPath = b.getString("CURRENT_PATH");
		// A missing or empty saved path keeps the current value instead of clearing it.
		if (newPath != null && !newPath.equals(""))
			currentPath = newPath;
		if (b.containsKey("HostInfo"))
			host = b.getParcelable("HostInfo");
		restored = true;
	}

	private void restoreFromIntent(Intent i)
	{
		String newPath = i.getStringExtra("CURRENT_PATH");
		// Unlike the bundle path, a missing or empty extra resets the path to "", which is the top
		// listing.
		if (newPath != null && !newPath.equals(""))
			currentPath = newPath;
		else
			currentPath = "";
		if (i.hasExtra("HostInfo"))
			host = i.getParcelableExtra("HostInfo");
		restored = false;
	}

	/**
	 * If no service is bound, nothing happens and no dialog is shown; otherwise the progress
	 * dialog stays up until onFilesListed dismisses it.
	 */
	private void browseFolder(String path)
	{
		if (wifiService != null)
		{
			handleDialogId(32);
			wifiService.requestRefresh(host, path);
		}
	}

	private void browseParent(String path)
	{
		if (wifiService != null)
		{
			handleDialogId(32);
			wifiService.requestParentRefresh(host, path);
		}
	}

	/**
	 * Shows the progress dialog and sends the create request; the new folder appears only after a
	 * later listing arrives in onFilesListed.
	 */
	private void createFolderAt(String newPath)
	{
		if (wifiService != null)
		{
			handleDialogId(32);
			wifiService.requestCreateDirectory(host, newPath);
		}
	}

	/**
	 * The first call with binding enabled builds the adapter and sets up the list view; later
	 * calls only notify it and can scroll to the top.
	 */
	private void refreshList(boolean scrollTop)
	{
		Context c = hostActivity.getContext();
		if (!bindingDisabled)
		{
			if (adapter == null)
			{
				if (!restored)
				{
				}
				
				adapter = new HostFolderAdapter(c, R.layout.host_folder_row, R.id.host_text, items);
				hostActivity.setAdapter(adapter);
				ListView lv = hostActivity.getListView();
				lv.setDivider(null);
				lv.setSelector(R.drawable.list_selector_background);
				lv.setOnCreateContextMenuListener(this);
			}
			else
			{
				adapter.notifyDataSetChanged();
				if (scrollTop)
				{
					ListView lv = hostActivity.getListView();
					lv.setSelectionAfterHeaderView();
				}
			}

			// The path label is updated even when the item list is still the old one, so it shows
			// the requested path before the new contents arrive.
			TextView tv = (TextView) rootView.findViewById(R.id.host_browse_path);
			if (tv != null)
			{
				tv.setText(currentPath);
				tv.setSelected(true);
			}
		}
		// This runs even when binding is disabled, so rootView must already exist from createView.
		RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.button_bar_layout);
		rl.refreshDrawableState();
	}

	/**
	 * refreshList runs right after the request, so the old items stay on screen until
	 * onFilesListed replaces them.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		SyncEntry info = adapter.getItem(position);
		if (info.isFolder())
		{
			currentPath = info.path;
			browseFolder(currentPath);
			refreshList(true);
		}
		else
		{
			Toast.makeText(hostActivity.getContext(), hostActivity.getContext().getString(R.string.selectFoldersNotFiles), Toast.LENGTH_LONG).show();
		}
	}

	public void clickUp(View v)
	{
		// At the top levels the button does nothing, so no parent request is ever sent for "My
		// Computer" or "/".
		if (!currentPath.equals("My Computer") && !currentPath.equals("/"))
			browseParent(currentPath);
	}

	public void clickNewFolder(View v)
	{
		if (!currentPath.equals("My Computer"))
		{
			// 16: new-folder dialog
			handleDialogId(16);
		}
	}
	
	public void clickSelectFolder(View v)
	{
		// The result is the folder now being browsed, not a tapped row; "My Computer" can't be
		// picked.
		if (!currentPath.equals("My Computer"))
		{
			Intent i = new Intent();
			i.putExtra("SELECTED_FOLDER", currentPath);
			hostActivity.handleResult(Activity.RESULT_OK, i);
		}
	}
	
	/**
	 * Non-folder entries return nothing, so context item 0 on a file has no effect.
	 */
	private void returnSelected(SyncEntry info)
	{
		if (info.isFolder())
		{
			Intent i = new Intent();
			i.putExtra("SELECTED_FOLDER", info.path);
			hostActivity.handleResult(Activity.RESULT_OK, i);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		try
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int position = info.position;
			SyncEntry selected = items.get(position);
			// Only folders get a menu; item ids 0 and 1 must match the switch in
			// onContextItemSelected.
			if (selected.isFolder())
			{
				menu.setHeaderTitle(R.string.host_folder);
				menu.add(0, 0, 0, R.string.select_folder);
				menu.add(0, 1, 1, R.string.navigate);				
			}
		}
		catch (Exception e)
		{
			Logger.logException(e);
		}
	}

	public boolean onContextItemSelected(MenuItem item)
	{
		try
		{
			int menuItemId = item.getItemId();
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int position = info.position;

			switch (menuItemId)
			{
			case 0:
				returnSelected(items.get(position));
				break;
			case 1:
				SyncEntry selected = items.get(position);
				if (selected.isFolder())
				{
					currentPath = selected.path;
					browseFolder(currentPath);
					refreshList(true);					
				}
				break;
			}
		}
		catch (Exception e)
		{
			Logger.logException(e);
		}
		// Returns true for every item id, including unknown ones and ones whose handling threw.
		return true;
	}

	/**
	 * Handles id 16 (new folder) and id 32 (progress); other ids, such as the password dialog 7,
	 * and any id whose dialog building throws, go to the superclass.
	 */
	@Override
	public boolean handleDialogId(int id)
	{
		try
		{
			Context c = hostActivity.getContext();
			AlertDialog dialog = null;
			AlertDialog.Builder builder = null;
			switch (id)
			{
			case 16:
				LayoutInflater factory = LayoutInflater.from(c);
				final View folderView = factory.inflate(R.layout.create_folder_dialog, null);
				builder = new AlertDialog.Builder(c);
				builder.setTitle(c.getString(R.string.enter_folder));
				builder.setView(folderView).setPositiveButton(c.getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
					    String newFolder = ((EditText) folderView.findViewById(R.id.folder_edit)).getText().toString();
					    if (newFolder.length() > 0)
					    {
					    	// For example, currentPath "/home/docs" and input "new" give
					    	// "/home/docs/new"; empty input skips the request but still dismisses
					    	// the dialog.
					    	String newPath = currentPath + "/" + newFolder;
							createFolderAt(newPath);
							// refresh
							browseFolder(currentPath);
							refreshList(false);
					    }
			        	dialogState.dismiss();
					}
				});
				builder.setNegativeButton(c.getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
			        	dialogState.dismiss();
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
			        	dialogState.dismiss();
					}
				});
				dialog = builder.create();
				dialogState.showDialog(id, dialog);
				break;
			case 32:
				ProgressDialog progress = new ProgressDialog(c);
				progress.setIndeterminate(true);
				// Cancelling the spinner dismisses it and asks the host activity to refresh,
				// because no listing may ever arrive.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() 
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
			        	dialogState.dismiss();
			        	hostActivity.refresh();
					}
				});
				progress.setMessage(c.getString(R.string.retrieving_folder_contents));
				dialogState.showDialog(id, progress);
				break;
			default:
				return super.handleDialogId(id);
			}
		}
		catch (Exception e)
		{
			Logger.logException(e);
			return super.handleDialogId(id);
		}
		return true;
	}
	
	@Override
	protected void onHostServiceReady()
	{
		// A fresh start always asks for the top listing, whatever currentPath the intent gave.
		if (!restored)
		{
			wifiService.requestRefresh(host, "");
		}
		else
		{
			Object retained = hostActivity.getActivity().getLastNonConfigurationInstance();
			// A list retained across a configuration change is shown at once without a network
			// request; otherwise the saved path is fetched again.
			if (retained != null && (retained instanceof ArrayList))
			{
				items = (ArrayList<SyncEntry>) retained;
				refreshList(true);
			}
			else
			{
				browseFolder(currentPath);
				refreshList(true);
			}
		}
	}

	@Override
	protected void onHostServiceLost()
	{
	}

	@Override
	public void onHostsListed(List<HostInfo> hosts)
	{
		// A null host matches the first listed entry; otherwise a match on network identity or on
		// the descriptive string is enough, and only the first match connects.
		for (HostInfo info : hosts)
		{
			if (host == null || info.networkEquals(host) || info.describeAsString().equals(host.describeAsString()))
			{
				try
				{
					connectHost(info);
				}
				catch (CustomException e)
				{
					SyncNotifier.handleException(e);
				}
				break;
			}
		}
	}

	@Override
	public void onHostFound(HostInfo info)
	{
		// Same matching rule as onHostsListed, applied to a single host as it is found.
		if (host == null || info.networkEquals(host) || info.describeAsString().equals(host.describeAsString()))
		{
			try
			{
				connectHost(info);
			}
			catch (CustomException e)
			{
				SyncNotifier.handleException(e);
			}
		}

	}
	
	private void connectHost(HostInfo info) throws CustomException
	{
		// The stored password for this host is checked first; on failure host is still set so the
		// password dialog 7 knows which host it is for.
		String authenticationString = SyncSettings.getPassword(info, wifiService);
		if (info.checkPassword(hostActivity.getContext(), authenticationString))
		{
			host = info;
			browseFolder(currentPath);
			refreshList(false);
		}
		else
		{
			host = info;
			// 7: password request dialog
			handleDialogId(7);	
		}
	}
	
	@Override
	public void onHostState(HostInfo info, boolean unlocked)
	{
		// An unlocked host is browsed at currentPath right away; a locked one sets host and brings
		// up the password dialog.
		if (unlocked)
		{
			host = info;
			browseFolder(currentPath);
			refreshList(false);					
		}
		else
		{
			host = info;
			handleDialogId(7);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	/**
	 * Static nested class, so it reaches the icons and inflater only through the outer class's
	 * static fields.
	 */
	private static class HostFolderAdapter extends ArrayAdapter<SyncEntry>
	{
		HostFolderAdapter(Context context, int layoutResourceId, int textViewResourceId, ArrayList<SyncEntry> items)
		{
			super(context, layoutResourceId, textViewResourceId, items);

		}

		private HostFolderAdapter()
		{
			super(null, 0);
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			try
			{
				View row = null;
				HostFolderHolder holder = null;
		
				SyncEntry entry = getItem(position);
		
				// Rows are recycled: new ones get a holder stored as a tag, and reused ones read
				// it back, so findViewById runs only once per row.
				if ((convertView == null))
				{
					row = inflater.inflate(R.layout.host_folder_row, null);
					holder = new HostFolderHolder();
					holder.icon = (ImageView) row.findViewById(R.id.host_icon);
					holder.name = (TextView) row.findViewById(R.id.host_text);
					holder.size = (TextView) row.findViewById(R.id.host_size);
					holder.modified = (TextView) row.findViewById(R.id.host_modified);
					row.setTag(holder);
				}
				else
				{
					row = convertView;
					holder = (HostFolderHolder) row.getTag();
				}
				
				if (entry.isFile())
				{
					long size = ((FileSyncInfo)entry).size;
					// Binary units with two decimals: 512 gives "512 B", 1536 gives "1.50 KB", and
					// 1048576 gives "1.00 MB"; 1024*1024*1024 is 1073741824 and still fits in an
					// int.
					if (size < 1024)
					{
						holder.size.setText(String.format("%d B", size));
					}
					else if (size < 1048576)
					{
						double s = size;
						holder.size.setText(String.format("%.2f KB", s / 1024));
					}
					else if (size < 1073741824)
					{
						double s = size;
						holder.size.setText(String.format("%.2f MB", s / (1024 * 1024)));
					}
					else
					{
						double s = size;
						holder.size.setText(String.format("%.2f GB", s / (1024 * 1024 * 1024)));
					}
				}
				else if (entry.isFolder())
				{
					holder.size.setText("");
				}
				
				holder.icon.setImageBitmap(iconFor(entry));
		
				holder.name.setText(entry.name);
		
				// The 1000L literal makes the product long, so large second counts don't overflow;
				// for example, 1700000000 s becomes 1700000000000 ms.
				long mod = entry.modifiedSeconds * 1000L;
				Date modDate = new Date(mod);
				// SHORT date and SHORT time formatting in the default locale shows both the date
				// and the time, even though the value is a java.sql.Date.
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
				holder.modified.setText(df.format(modDate));
				
				return row;
			}
			catch (Exception e)
			{
				Logger.logException(e);
			}
			// Any failure while binding is logged and null is returned for the row.
			return null;
		}

		private Bitmap iconFor(SyncEntry info)
		{
			if (info.isFolder())
				return folderHostIcon;
			else if (info.isFile())
			{
				// Only files are looked up by name; any kind not listed, and any entry that is
				// neither a file nor a folder, gets the generic icon.
				switch(SyncFileHelper.getFileKindFromName(info.name))
				{
				case Document:
					return documentIcon;
				case Graphic:
					return graphicIcon;
				case Archive:
					return archiveIcon;
				case Audio:
					return audioIcon;
				case Code:
					return codeIcon;
				case Photo:
					return photoIcon;
				case Video:
					return movieIcon;
				case Web:
					return webIcon;
				default:
					return otherIcon;				
				}
			}
			else
				return otherIcon;
		}
		
		class HostFolderHolder
		{
			ImageView icon;
			TextView name;
			TextView size;
			TextView modified;
		}
	}

	private static final Comparator<SyncEntry> BY_NAME = new Comparator<SyncEntry>()
	{
		@Override
		public int compare(SyncEntry first, SyncEntry second)
		{
			return compareByName(first, second);
		}

		public int compareByName(SyncEntry first, SyncEntry second)
		{
			// Case-insensitive, so "apple" sorts before "Banana"; Collections.sort is stable, so
			// names equal except for case keep their incoming order.
			return first.name.compareToIgnoreCase(second.name);
		}
	};

	@Override
	public void onFilesListed(String newPath, ArrayList<DirSyncInfo> dirs, ArrayList<FileSyncInfo> files)
	{
		// Every listing reply dismisses the progress dialog and adopts the path the service
		// reports, which after a parent request is the parent folder.
		dialogState.dismiss();
		currentPath = newPath;
		items.clear();
		Collections.sort(dirs, BY_NAME);
		Collections.sort(files, BY_NAME);
		// Folders come before files, and each group is in name order; the view then scrolls back
		// to the top.
		items.addAll(dirs);
		items.addAll(files);
		refreshList(true);
	}
}
