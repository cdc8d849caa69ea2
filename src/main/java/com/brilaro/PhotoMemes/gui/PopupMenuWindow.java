package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.util.ThemeResources;

/**
 *	Control that pops up a regular menu that is not tied to a panel
 */
public class PopupMenuWindow implements PopupWindow.OnDismissListener
{
	MenuAdapter adapter;
	PopupWindow popupWindow;
	private android.support.v7.widget.PopupMenu popupMenu;
	private TextView titleView;
	private final ListView listView;
	private AdapterView.OnItemClickListener itemClickListener = null;
	MenuItemSelectListener selectListener = null;
	private ImageView dividerView = null;
	private Context context = null;
	private View contentView = null;
	
	public interface MenuItemSelectListener
	{
		void onItemSelected(MenuItem item);
	}
	
	/**
	 * Main constructor, will just build the components not showing anything.
	 * 
	 * @param context
	 */
	public PopupMenuWindow(Context context) 
	{
		this.context = context;
		popupWindow = new PopupWindow(context);
		contentView = LayoutInflater.from(context).inflate(R.layout.popup_menu, null);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(ThemeResources.getDrawable2(R.drawable.none));
		// The window background is transparent, so only the inflated layout is drawn.
		popupWindow.getBackground().setAlpha(0);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(contentView);
		
		titleView = (TextView)contentView.findViewById(R.id.menu_title);
		dividerView = (ImageView)contentView.findViewById(R.id.menu_divider);
		listView = (ListView)contentView.findViewById(R.id.menu_list);
		
		popupWindow.setOnDismissListener(this);
		popupWindow.setAnimationStyle(0);
		
		itemClickListener = new MenuItemClickListener(this);
	}
	
	/**
	 * Releases the menu and clears the references once the window is dismissed.
	 */
	private void reset()
	{
		if (popupMenu != null)
		{
			popupMenu.dismiss();
			popupMenu = null;
		}
		
		listView.setOnItemClickListener(null);
		listView.setAdapter(null);
		adapter = null;
		popupMenu = null;
		titleView = null;
		popupWindow = null;
		itemClickListener = null;
		contentView.setBackgroundResource(0);
	}

	/**
	 * Closes the menu window.
	 */
	public void dismiss()
	{
		if (popupMenu != null)
		{
			popupMenu.dismiss();
			popupMenu = null;
		}
		if (popupWindow != null)
		{
			popupWindow.dismiss();
			selectListener = null;
		}
	}
	
	/**
	 * Shows the popup menu.
	 * 
	 * @param anchor View to anchor the menu be placed relative to.
	 * @param gravity Gravity to place the menu window: TOP, BOTTOM or NO_GRAVITY to use the offsets.
	 * @param xOffset Horizontal offset of the popup menu window
	 * @param yOffset Vertical offset of the popup menu window
	 * @param title Title of the popup. If zero length or null, the title bar is hidden
	 * @param menuResource Menu resource for the menu to be shown, XML file from menu directory.
	 * @param listener Instance of MenuItemSelectListener notified when an item is selected.
	 */
	public void show(View anchor, int gravity, int xOffset, int yOffset, String title, 
			int menuResource, MenuItemSelectListener listener)
	{
		selectListener = listener;

		if (popupMenu != null)
		{
			popupMenu.dismiss();
			popupMenu = null;
		}
		// Any previous menu is released first. This menu object only holds the inflated items; the
		// list view draws them.
		popupMenu = new android.support.v7.widget.PopupMenu(context, anchor);
		
		MenuInflater i = new MenuInflater(context);
		i.inflate(menuResource, popupMenu.getMenu());

		adapter = new MenuAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setDividerHeight(0);
		listView.setDivider(null);
		listView.setSelector(R.drawable.button_pressed);
		adapter.notifyDataSetChanged();
		
	    // Calculate the approximate width and height of the menu
		int[] screenPos = new int[2];
        anchor.getLocationOnScreen(screenPos);
        
		// The estimated height is the item height times the item count, plus the title height,
		// even when the title is hidden.
		int menuHeight = context.getResources().getDimensionPixelSize(R.dimen.popup_menu_item_height) *
				popupMenu.getMenu().size() + context.getResources().getDimensionPixelSize(R.dimen.popup_menu_title_height);
		int menuWidth = context.getResources().getDimensionPixelSize(R.dimen.popup_menu_width);
        final Rect anchorRect = new Rect(screenPos[0], screenPos[1], screenPos[0] + anchor.getWidth(), 
        		screenPos[1] + anchor.getHeight());
        int xPos;
        int yPos;
        yPos = anchorRect.top;
        xPos = anchorRect.centerX();
        // TOP centers the menu above the anchor. BOTTOM lines up its right edge with the anchor's
        // right edge, below the anchor. NO_GRAVITY applies the offsets to the anchor's top center.
        // Any other gravity places the menu at the anchor's top center.
        if (gravity == Gravity.TOP)
        {
        	xPos -= menuWidth / 2;
        	yPos -= menuHeight;
        }
        else if (gravity == Gravity.NO_GRAVITY)
        {
        	xPos += xOffset;
        	yPos += yOffset;
        }
        else if (gravity == Gravity.BOTTOM)
        {
        	xPos = anchorRect.right - menuWidth;
        	yPos += anchorRect.height();
        }
        popupWindow.setWidth(menuWidth);
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
        
        titleView.setText(title);
        if (title == null || title.length() == 0)
        {
        	titleView.setVisibility(View.GONE);
			dividerView.setVisibility(View.GONE);
        }
        else
        {
        	titleView.setVisibility(View.VISIBLE);
			dividerView.setVisibility(View.VISIBLE);
        }
		
	}
	
	/**
	 * Shows the popup menu without any offsets.
	 * 
	 * @param anchor View to anchor the menu be placed relative to.
	 * @param gravity Gravity to place the menu window.
	 * @param title Title of the popup. If zero length or null, the title bar is hidden
	 * @param menuResource Menu resource for the menu to be shown, XML file from menu directory.
	 * @param listener Instance of MenuItemSelectListener notified when an item is selected.
	 */
	public void show(View anchor, int gravity, String title, int menuResource, MenuItemSelectListener listener)
	{
		show(anchor, gravity, 0, 0, title, menuResource, listener);
	}

	@Override
	public void onDismiss() 
	{
		reset();
	}

	class MenuAdapter extends BaseAdapter
	{
		@Override
		public int getCount() 
		{
			// Valid only while the menu exists. It is set to null when the window is dismissed.
			return popupMenu.getMenu().size();
		}

		@Override
		public Object getItem(int position) 
		{
			return popupMenu.getMenu().getItem(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return popupMenu.getMenu().getItem(position).getItemId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View title;
			if (convertView == null)
			{
				title = LayoutInflater.from(context).inflate(R.layout.popup_menu_item, parent, false);
			}
			else
			{
				title = convertView;
			}
			
			((TextView)title.findViewById(R.id.menu_item)).setText(((MenuItem)getItem(position)).getTitle());
			return title;
		}
		
	}
	
}
