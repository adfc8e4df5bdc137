/*
 * Lays out GalleryContent items as rows of cells for an AbsListView. The first rows follow the
 * GalleryType's sequence of item types, and the last type then repeats for all remaining rows.
 * updateWidth must run before the row count means anything: it derives the entries per row, the
 * thumbnail height and the first entry index of each leading row, which updateCount,
 * getFirstEntryIndex and getView all share. getView builds or reuses a row of inflated cells, tags
 * each cell with an array of its child views, fills the cells by walking the entries' next links,
 * and starts image downloads whose callbacks hide the loading indicators.
 */
package com.dorvivik.common.gallery;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvivik.common.R;
import com.dorvivik.common.network.ImageDownloader;
import com.dorvivik.common.util.Log;
import com.dorvivik.common.view.DownloadedImageView;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Adapter for a gallery of videos, photos, blogs, or other content.
 * <p>
 * An item is a single element of the list displayed by the adapter. Each item
 * consists of one or more entries. Each entry represents the content associated
 * with the item. Entries can be tapped, which notifies the entry click listener.
 * <p>
 * The layout ids given in the array provided to <code>setItemTypeLayoutIds</code>
 * must include resources with these view id's:
 *
 * <ul>
 *   <li><code>image</code>: the thumbnail image
 *   <li><code>loading</code>: optional loading indicator for the image
 * </ul>
 * <p>
 * The layouts may also include these optional view id's. The listener passed to
 * the constructor receives callbacks if an entry is clicked.
 *
 * <ul>
 *   <li><code>image_1</code>, <code>image_2</code>: additional images, with
 *       <code>loading_1</code> and <code>loading_2</code> indicators
 *   <li><code>button</code>: button view shown once the image has loaded
 *   <li><code>title</code>: title text
 *   <li><code>comments</code>: comments count view
 *   <li><code>description</code>: description view (description layout only)
 * </ul>
 */
public class ContentGalleryAdapter<T extends GalleryContent> extends BaseAdapter
	implements View.OnClickListener, ImageDownloader.ImageDownloadListener {

	public static final int ITEM_TYPE_LARGE_THUMBNAIL = 0;
	public static final int ITEM_TYPE_SMALL_THUMBNAIL = 1;
	public static final int ITEM_TYPE_DESCRIPTION = 2;

	private static final int ITEM_TYPE_COUNT = 3;

	/**
	 * Indexed by the ITEM_TYPE_ constants; these default layouts are used until
	 * setItemTypeLayoutIds replaces the array.
	 */
	private static final int[] ITEM_TYPE_LAYOUT_IDS = {
		R.layout.grid_item_large_thumbnail,
		R.layout.grid_item_small_thumbnail,
		R.layout.grid_item_description
	};

	/**
	 * Each constant lists the item types of its leading rows, and the last type listed is also the
	 * type of every row after them, so LIST shows only description rows while LARGE_THUMBS_LIST
	 * shows one large row, one small row, then description rows.
	 */
	public static enum GalleryType {
		LIST("List", ITEM_TYPE_DESCRIPTION),
		LARGE_THUMBS_LIST("Large/Small Thumbnails - List", ITEM_TYPE_LARGE_THUMBNAIL, ITEM_TYPE_SMALL_THUMBNAIL, ITEM_TYPE_DESCRIPTION),
		LARGE_LIST("Large Thumbnail - List", ITEM_TYPE_LARGE_THUMBNAIL, ITEM_TYPE_DESCRIPTION),
		LARGE_LARGE_THUMBS("2 Large - Small Thumbnails", ITEM_TYPE_LARGE_THUMBNAIL, ITEM_TYPE_LARGE_THUMBNAIL, ITEM_TYPE_SMALL_THUMBNAIL),
		LARGE_THUMBS("Large - Small Thumbnails", ITEM_TYPE_LARGE_THUMBNAIL, ITEM_TYPE_SMALL_THUMBNAIL);

		public final String name;
		final int[] itemTypes;

		GalleryType(String name, int... itemTypes) {
			this.name = name;
			this.itemTypes = itemTypes;
		}

		/**
		 * Returns the same value as ordinal(): the loop always meets this constant, so -1 is never
		 * reached.
		 */
		public int getIndex() {
			int index = 0;
			for (GalleryType item : GalleryType.values()) {
				if (this == item) {
					return index;
				}
				index++;
			}
			return -1;
		}
	}

	/* default 16:9 small thumbnail size: 160x90 */
	private static final int MIN_SMALL_THUMBNAIL_WIDTH = 160;
	/**
	 * Minimum description cell width in dp; like the small thumbnail width it is scaled by the
	 * multipliers below, so 320 becomes 360 on a large phone and 400 on a tablet.
	 */
	private static final int MIN_DESCRIPTION_WIDTH_DP = 320;
	private static final float LARGE_PHONE_SIZE_MULTIPLIER = 1.125f;
	private static final float TABLET_SIZE_MULTIPLIER = 1.25f;

	/**
	 * Static, so the backgrounds set through setItemBackground apply to every adapter instance; 0
	 * means a transparent background.
	 */
	private static int descriptionBackgroundResId;
	private static int descriptionBackgroundAltResId;

	private final Context ctx;
	private final GalleryType galleryType;

	private LayoutInflater inflater;

	private int imageBackgroundColor;
	private int thumbnailPadding;

	private OnEntryClickListener<T> listener;

	/**
	 * Base height set by setThumbnailHeight; 0 makes updateWidth derive a 16:9 height from the
	 * gallery width instead.
	 */
	private int smallThumbnailHeight;

	/**
	 * Kept in insertion order; each entry also links to the following one through
	 * ContentEntry.next, which getView follows to fill a row.
	 */
	private ArrayList<ContentEntry<T>> entries = new ArrayList<ContentEntry<T>>();
	/**
	 * Tail of the chain, so that addItems can link new entries to the ones already present.
	 */
	private ContentEntry<T> lastEntry;

	/**
	 * Entry index at which each leading row starts, one slot per item type of the gallery type;
	 * null until updateWidth, and updateCount reports no rows while it is null.
	 */
	private int[] itemEntryOffsets;
	private int[] itemTypeLayoutIds = ITEM_TYPE_LAYOUT_IDS;

	/**
	 * Pixel height of a small thumbnail row; large rows are twice this height.
	 */
	private int thumbnailHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	private int itemCount;
	/**
	 * While false, a partly filled last repeating row is left out of the count.
	 */
	private boolean addingItemsDone;

	/**
	 * Entries per row for each item type, indexed like ITEM_TYPE_LAYOUT_IDS; updateWidth
	 * overwrites these defaults.
	 */
	private int[] typeEntryCounts = { 1, 2, 1 };

	public ContentGalleryAdapter(Context ctx, OnEntryClickListener<T> entryListener, GalleryType galleryType) {
		this.ctx = ctx;
		this.listener = entryListener;
		this.galleryType = galleryType;

		this.inflater = LayoutInflater.from(ctx);

		Resources r = ctx.getResources();
		this.imageBackgroundColor = r.getColor(R.color.contentGallery_imageBackground);
		this.thumbnailPadding = (int)r.getDimension(R.dimen.contentGallery_thumbnailPadding);
	}

	/**
	 * Affects only rows created afterwards, since getView applies the row background once, when it
	 * builds a new layout.
	 */
	public static void setItemBackground(int resId, int altResId) {
		descriptionBackgroundResId = resId;
		descriptionBackgroundAltResId = altResId;
	}

	public void setEntryClickListener(OnEntryClickListener<T> listener) {
		this.listener = listener;
	}

	/**
	 * Takes effect on the next updateWidth call, which scales it by the screen-size multiplier.
	 */
	public void setThumbnailHeight(int height) {
		smallThumbnailHeight = height;
	}

	/**
	 * Only rows inflated after this call use the new layouts; the array needs one layout per item
	 * type.
	 */
	public void setItemTypeLayoutIds(int[] layoutIds) {
		itemTypeLayoutIds = layoutIds;
	}

	/**
	 * Replaces the content and clears the done flag, so a partly filled last row stays out of the
	 * count until setDoneAddingItems is called again.
	 */
	public void setItems(Collection<T> items) {
		addingItemsDone = false;
		itemCount = 0;
		entries.clear();
		addItems(items);
	}

	/**
	 * Appends each item as a new entry chained after the current tail, then recounts the rows.
	 */
	public void addItems(Collection<T> items) {
		ContentEntry<T> thumbnailItem;
		for (T item : items) {
			thumbnailItem = new ContentEntry<T>(item);
			if (lastEntry != null) {
				lastEntry.next = thumbnailItem;
			}
			entries.add(thumbnailItem);
			lastEntry = thumbnailItem;
		}

		updateCount();
	}

	public void copyItemsTo(Collection<T> output) {
		for (ContentEntry<T> entry : entries) {
			output.add(entry.content);
		}
	}

	/**
	 * Unlike setItems, this sets the row count to 0 directly instead of recomputing it.
	 */
	public void clearItems() {
		addingItemsDone = false;
		itemCount = 0;
		entries.clear();
	}

	/**
	 * Takes the gallery width in pixels. Screens larger than normal count as tablets; otherwise a
	 * phone whose smaller display side is at least 340 dp uses the large-phone multiplier, so 160
	 * dp thumbnails become 180 dp.
	 */
	public void updateWidth(int galleryWidth) {
		int smallThumbnailWidth = MIN_SMALL_THUMBNAIL_WIDTH;
		int descriptionWidthDp = MIN_DESCRIPTION_WIDTH_DP;

		Resources r = ctx.getResources();
		int screenSize = r.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		DisplayMetrics metrics = r.getDisplayMetrics();

		if (screenSize > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			/* tablet (large screen) */
			smallThumbnailWidth = (int)(smallThumbnailWidth * TABLET_SIZE_MULTIPLIER);
			descriptionWidthDp = (int)(descriptionWidthDp * TABLET_SIZE_MULTIPLIER);
			if (smallThumbnailHeight != 0) {
				thumbnailHeight = (int)(smallThumbnailHeight * TABLET_SIZE_MULTIPLIER);
			}
		} else {
			/* phone (small or normal screen) */
			int smallestWidth = (int)(Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density);
			if (smallestWidth >= 340) {
				/* large phone (normal screen) */
				smallThumbnailWidth = (int)(smallThumbnailWidth * LARGE_PHONE_SIZE_MULTIPLIER);
				descriptionWidthDp = (int)(descriptionWidthDp * LARGE_PHONE_SIZE_MULTIPLIER);
				if (smallThumbnailHeight != 0) {
					thumbnailHeight = (int)(smallThumbnailHeight * LARGE_PHONE_SIZE_MULTIPLIER);
				}
			} else if (smallThumbnailHeight != 0) {
				/* small phone: the base height as it is */
				thumbnailHeight = smallThumbnailHeight;
			}
		}

		int galleryWidthDp = (int)(galleryWidth / metrics.density);

		// Usable width in dp divided by the small thumbnail width, with at least 2 columns: 1300
		// px with 10 px padding at density 2 gives 640 dp, which holds 4 columns of 160 dp.
		int normalItemCount = (int)((galleryWidth - thumbnailPadding * 2) / metrics.density) / smallThumbnailWidth;
		normalItemCount = Math.max(2, normalItemCount);

		/* large thumbnail rows: 1 large entry spanning two columns + 2 small entries per remaining column */
		typeEntryCounts[ITEM_TYPE_LARGE_THUMBNAIL] = (normalItemCount - 2) * 2 + 1;
		// Small rows hold one entry per column, and description rows one entry per full
		// description width, at least one. With 4 columns and 640 dp this gives 5, 4 and 2
		// entries.
		typeEntryCounts[ITEM_TYPE_SMALL_THUMBNAIL] = normalItemCount;
		typeEntryCounts[ITEM_TYPE_DESCRIPTION] = Math.max(galleryWidthDp / descriptionWidthDp, 1);

		// With 1300 px over 4 columns the height is 1300 * 9 / 64 = 182 px.
		if (smallThumbnailHeight == 0) {
			/* calculate height for 16:9 thumbnail */
			thumbnailHeight = galleryWidth * 9 / (normalItemCount * 16);
		}

		// Offsets accumulate the entry counts along the type sequence, so LARGE_THUMBS_LIST with
		// counts 5, 4 and 2 gives {0, 5, 9}; the last offset is where the repeating rows start.
		int itemTypeCount = galleryType.itemTypes.length;
		itemEntryOffsets = new int[itemTypeCount];

		int offset = 0;
		for (int i = 0; i < itemTypeCount; i++) {
			itemEntryOffsets[i] = offset;
			offset += typeEntryCounts[galleryType.itemTypes[i]];
		}

		updateCount();
	}

	/**
	 * Lets the count include a partly filled last row.
	 */
	public void setDoneAddingItems() {
		addingItemsDone = true;
		updateCount();
	}

	/**
	 * The row count is the number of leading rows plus the repeating rows that the entries past
	 * the last offset fill. With offsets {0,5,9}, 2 entries per description row and 14 entries, 5
	 * entries remain: while adding they make 2 full rows, for 4 rows in all; once done they round
	 * up to 3, for 5 rows.
	 */
	private void updateCount() {
		if (itemEntryOffsets == null) {
			/* updateCount should not be called before updateWidth */
			Log.w(getClass(), "WARNING: no item entry offsets, updateWidth may not have been called");
			itemCount = 0;
			return;
		}

		int lastTypeIndex = itemEntryOffsets.length - 1;
		int itemType = galleryType.itemTypes[lastTypeIndex];

		int entryCount = entries.size();

		itemCount = entryCount - itemEntryOffsets[lastTypeIndex];
		if (itemCount >= 0) {
			int typeEntryCount = typeEntryCounts[itemType];

			// When each row of the last type holds a single entry, no rounding is needed, since
			// every remaining entry is a row.
			if (typeEntryCount > 1) {
				if (!addingItemsDone) {
					/* avoid showing partial row at the end */
					itemCount -= itemCount % typeEntryCount;
				} else {
					/* once adding is done, the partial last row shows */
					itemCount += typeEntryCount - 1;
				}
				itemCount /= typeEntryCount;
			}

			// Adds the leading rows that come before the repeating type.
			itemCount += itemEntryOffsets.length - 1;
		} else {
			// There are too few entries to reach the repeating rows, so only leading rows that end
			// before the entry count are kept, and once adding is done a partial one too. With
			// offsets {0,7,12} and 9 entries, row 1 would need entries 7 to 11, so only row 0 is
			// counted while adding and rows 0 and 1 once done.
			itemCount = itemEntryOffsets.length - 1;
			for (/* itemCount */; itemCount > 0; itemCount--) {
				if (entryCount >= itemEntryOffsets[itemCount]
						|| (addingItemsDone && entryCount > itemEntryOffsets[itemCount - 1])) {
					break;
				}
			}
		}
	}

	@Override
	public int getCount() {
		return itemCount;
	}

	/**
	 * All positions past the leading rows share the last item type.
	 */
	@Override
	public int getItemViewType(int position) {
		int[] itemTypes = galleryType.itemTypes;
		return itemTypes[Math.min(position, itemTypes.length - 1)];
	}

	@Override
	public int getViewTypeCount() {
		return ITEM_TYPE_COUNT;
	}

	/**
	 * Clamps the position to the last counted row. A leading row takes its offset, and a repeating
	 * row steps from the last offset by the row's entry count, so offsets {0,5,9} with 2 entries
	 * per row put position 4 at entry 13. Returns 0 when there are no offsets or no counted rows.
	 */
	private int getFirstEntryIndex(int position) {
		int pos = Math.min(position, itemCount - 1);

		int index = 0;
		if (itemEntryOffsets != null && pos >= 0) {
			if (pos < itemEntryOffsets.length) {
				index =  itemEntryOffsets[pos];
			} else {
				int lastTypeIndex = itemEntryOffsets.length - 1;
				int itemType = galleryType.itemTypes[lastTypeIndex];

				/* last type offset + extra entries from last type */
				index = itemEntryOffsets[lastTypeIndex] + (pos - lastTypeIndex) * typeEntryCounts[itemType];
			}
		}
		return index;
	}

	/**
	 * Returns the row's first entry wrapper rather than its content, or null when that index lies
	 * past the entries.
	 */
	@Override
	public Object getItem(int position) {
		int firstEntryIndex = getFirstEntryIndex(position);
		return (firstEntryIndex < entries.size()) ? entries.get(firstEntryIndex) : null;
	}

	/**
	 * Uses the hash code of the first entry's content, so ids follow the content rather than the
	 * position; 0 for a row with no entry.
	 */
	@Override
	public long getItemId(int position) {
		ContentEntry<T> item = (ContentEntry<T>)getItem(position);
		return  (item == null) ? 0 : item.content.hashCode();
	}

	/**
	 * True for the thumbnail row just before the description rows, which gets bottom padding to
	 * set it apart; LIST, with a single type, never matches.
	 */
	private boolean isLastThumbnailRow(int position) {
		int[] itemTypes = galleryType.itemTypes;
		return position == itemTypes.length - 2 && itemTypes[itemTypes.length - 1] == ITEM_TYPE_DESCRIPTION;
	}

	/**
	 * A row's tag is its array of per-cell child views. A recycled row is rebuilt when its cell
	 * count no longer matches, as happens after updateWidth changes the entry counts.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);

		int entryCount = typeEntryCounts[viewType];

		View[][] viewEntries = null;
		if (convertView != null) {
			viewEntries = (View[][])convertView.getTag();
		}

		LinearLayout layout;
		if (convertView == null || viewEntries.length != entryCount) {
			if (convertView == null) {
				layout = new LinearLayout(ctx);
				layout.setClickable(false);
				layout.setOrientation(LinearLayout.HORIZONTAL);

				// The row background is set only when the layout is first created.
				setBackground(layout, descriptionBackgroundResId);
			} else {
				layout = (LinearLayout)convertView;
				layout.removeAllViews();
			}
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			switch (viewType) {
			case ITEM_TYPE_LARGE_THUMBNAIL:
				/* 1 large 2x thumbnail followed by columns of 2 small thumbnails */
				layout.setPadding(thumbnailPadding, ((position == 0) ? thumbnailPadding : 0), thumbnailPadding, (isLastThumbnailRow(position) ? thumbnailPadding : 0));
				// A large row stacks two small thumbnails in each column beside the large one, so
				// it is twice as tall.
				layoutParams.height = thumbnailHeight * 2;
				viewEntries = addLargeThumbnailViews(layout, entryCount);
				break;
			case ITEM_TYPE_SMALL_THUMBNAIL:
				layout.setPadding(thumbnailPadding, ((position == 0) ? thumbnailPadding : 0), thumbnailPadding, (isLastThumbnailRow(position) ? thumbnailPadding : 0));
				layoutParams.height = thumbnailHeight;
				viewEntries = addSmallThumbnailViews(layout, entryCount, 0, ViewGroup.LayoutParams.MATCH_PARENT);
				break;
			case ITEM_TYPE_DESCRIPTION:
				// Description rows keep WRAP_CONTENT height because each cell sets its own fixed
				// height.
				viewEntries = addDescriptionViews(layout, entryCount);
				break;
			}

			layout.setLayoutParams(layoutParams);
			layout.setTag(viewEntries);
		} else {
			layout = (LinearLayout)convertView;
		}

		ContentEntry<T> entry = null;

		// First entry of this row; the later cells walk the next links from it.
		int firstEntryIndex = getFirstEntryIndex(position);
		if (firstEntryIndex < entries.size()) {
			entry = entries.get(firstEntryIndex);
		}

		boolean backgroundEntry = false;
		if (viewType == ITEM_TYPE_DESCRIPTION) {
			/* alternate description backgrounds from row to row */
			backgroundEntry = ((position + 2 - Math.max(galleryType.itemTypes.length, 2)) % 2) > 0;
		}

		int entryIndex = 0;
		ViewGroup container;
		View loadingView, button;
		TextView title, comments;

		// Cells take consecutive entries by following next links from the row's first entry. Cells
		// past the last entry become INVISIBLE, so the remaining cells keep their width; a
		// recycled row shows its cells again.
		for (View[] childViews : viewEntries) {
			container = (ViewGroup)childViews[0];

			if (entry == null) {
				container.setVisibility(View.INVISIBLE);
			} else {
				container.setVisibility(View.VISIBLE);
				// Indices follow getChildViews: 1 to 3 are images, 4 to 6 their loading views, 7
				// the button, 8 the title, 9 the comments and 10 the description.
				loadingView = childViews[4];
				button = childViews[7];
				title = (TextView)childViews[8];
				comments = (TextView)childViews[9];

				T content = entry.content;

				// onClick reads this tag to find the content of a tapped cell.
				container.setTag(content);

				if (button != null) {
					/* hidden until thumbnail finishes loading */
					button.setVisibility(View.GONE);
				}

				// In a large row only cell 0 asks for a large thumbnail URL.
				int entryViewType = getItemViewType(viewType, entryIndex++);
				// Image slots 0, 1 and 2 map to image, image_1 and image_2; views absent from the
				// layout are null and are skipped.
				initializeImageViews((ImageView)childViews[1], loadingView, content.getThumbnailUrl(ctx, 0, entryViewType));
				initializeImageViews((ImageView)childViews[2], childViews[5], content.getThumbnailUrl(ctx, 1, entryViewType));
				initializeImageViews((ImageView)childViews[3], childViews[6], content.getThumbnailUrl(ctx, 2, entryViewType));

				if (title != null) {
					title.setText(content.getTitle());
				}
				if (comments != null) {
					int count = content.getCommentCount();
					if (count > 0) {
						String commentsStr;
						// Counts above a thousand or a million are truncated, so 1500 shows as 1K
						// and 2500000 as 2M, while exactly 1000 shows in full.
						if (count > 1000) {
							if (count > 1000000) {
								commentsStr = (count / 1000000) + "M";
							} else {
								commentsStr = (count / 1000) + "K";
							}
						} else {
							commentsStr = Integer.toString(count);
						}
						comments.setText(commentsStr);
						comments.setVisibility(View.VISIBLE);
					} else {
						comments.setVisibility(View.GONE);
					}
				}

				if (viewType == ITEM_TYPE_DESCRIPTION) {
					TextView description = (TextView)childViews[10];

					setBackground(container, backgroundEntry ? descriptionBackgroundAltResId : descriptionBackgroundResId);
					description.setText(content.getDescription());

					backgroundEntry = !backgroundEntry;
				}

				entry = entry.next;
			}
		}

		return layout;
	}

	/**
	 * Shows the loading view and starts its frame animation when it is an ImageView with a
	 * drawable, then starts the download with this adapter as the listener, so
	 * onImageDownloadComplete hides the indicator again. Does nothing when the image view or the
	 * URL is null.
	 */
	private void initializeImageViews(final ImageView imageView, View loadingView, String url) {
		if (imageView != null && url != null) {
			if (loadingView != null) {
				loadingView.setVisibility(View.VISIBLE);
				if (loadingView instanceof ImageView) {
					AnimationDrawable loadingAnim = (AnimationDrawable)((ImageView)loadingView).getDrawable();
					if (loadingAnim != null) {
						loadingAnim.start();
					}
				}
			}

			if (imageView instanceof DownloadedImageView) {
				((DownloadedImageView)imageView).download(url, imageBackgroundColor, this);
			} else {
				ImageDownloader.download(url, imageView, this, imageBackgroundColor);
			}
		}
	}

	/**
	 * A resource id of 0 clears the background to a transparent color instead of loading a
	 * resource.
	 */
	private static void setBackground(View v, int resId) {
		if (resId == 0) {
			v.setBackgroundColor(0);
		} else {
			v.setBackgroundResource(resId);
		}
	}

	/**
	 * Every image view's tag is this same array, so onImageDownloadComplete can find its loading
	 * view and button. image is read without a null check, so every inflated layout needs it; the
	 * other ids may be absent and then stay null.
	 */
	private View[] getChildViews(View container) {
		View[] childViews = new View[11];

		childViews[0] = container;

		View view;
		view = container.findViewById(R.id.image);
		view.setTag(childViews);
		childViews[1] = view;
		childViews[4] = container.findViewById(R.id.loading);

		view = container.findViewById(R.id.image_1);
		if (view != null) {
			view.setTag(childViews);
			childViews[2] = view;
			childViews[5] = container.findViewById(R.id.loading_1);
		}

		view = container.findViewById(R.id.image_2);
		if (view != null) {
			view.setTag(childViews);
			childViews[3] = view;
			childViews[6] = container.findViewById(R.id.loading_2);
		}

		childViews[7] = container.findViewById(R.id.button);
		childViews[8] = container.findViewById(R.id.title);
		childViews[9] = container.findViewById(R.id.comments);

		return childViews;
	}

	/**
	 * Maps a row type and cell index to the item type passed to getThumbnailUrl.
	 */
	private int getItemViewType(int viewType, int entryIndex) {
		int entryViewType = viewType;
		if (viewType == ITEM_TYPE_LARGE_THUMBNAIL) {
			/* first entry is a large 2x thumbnail */
			entryViewType = (entryIndex == 0) ? ITEM_TYPE_LARGE_THUMBNAIL : ITEM_TYPE_SMALL_THUMBNAIL;
		}
		return entryViewType;
	}

	/**
	 * The large cell has weight 2 and each further column weight 1, so it spans two small widths.
	 * Cell order is the large cell, then the top row left to right, then the bottom row: with 5
	 * entries there are 3 columns, the top cells are 1 and 2 and the bottom cells 3 and 4.
	 */
	private View[][] addLargeThumbnailViews(LinearLayout layout, int entries) {
		View[][] columnEntries = new View[entries][];
		View itemLayout;

		// Inflated without a parent, so the XML root's layout params are dropped; that is why they
		// are set explicitly here and in the other builders.
		itemLayout = inflater.inflate(itemTypeLayoutIds[ITEM_TYPE_LARGE_THUMBNAIL], null);
		LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2);
		itemLayout.setLayoutParams(itemParams);

		itemLayout.setOnClickListener(this);
		layout.addView(itemLayout);

		columnEntries[0] = getChildViews(itemLayout);

		int columns = (entries + 1) / 2;

		for (int columnIndex = 1, entryIndex = columns; columnIndex < columns; columnIndex++, entryIndex++) {
			LinearLayout layoutColumn = new LinearLayout(ctx);
			LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
			layoutColumn.setLayoutParams(columnParams);
			layoutColumn.setOrientation(LinearLayout.VERTICAL);

			View[][] twoEntries = addSmallThumbnailViews(layoutColumn, 2, ViewGroup.LayoutParams.MATCH_PARENT, 0);
			layout.addView(layoutColumn);

			columnEntries[columnIndex] = twoEntries[0];
			columnEntries[entryIndex] = twoEntries[1];
		}

		return columnEntries;
	}

	/**
	 * <p>width for 0 + combined weight sum for uniformly split of parent width
	 * <p>height for 0 + combined weight sum for uniformly split of parent height
	 */
	private View[][] addSmallThumbnailViews(LinearLayout layout, int entries, int width, int height) {
		View[][] layoutEntries = new View[entries][];
		ViewGroup layoutEntry;

		for (int i = 0; i < entries; i++) {
			layoutEntry = (ViewGroup)inflater.inflate(itemTypeLayoutIds[ITEM_TYPE_SMALL_THUMBNAIL], null);
			LinearLayout.LayoutParams entryParams = new LinearLayout.LayoutParams(width, height, 1);
			layoutEntry.setLayoutParams(entryParams);

			layoutEntry.setOnClickListener(this);
			layout.addView(layoutEntry);

			layoutEntries[i] = getChildViews(layoutEntry);
		}

		return layoutEntries;
	}

	private View[][] addDescriptionViews(LinearLayout layout, int entries) {
		View[][] entriesWithDescription = new View[entries][];
		View entry;

		// Each description cell gets a fixed pixel height from resources and an equal share of the
		// width.
		int entryHeight = ctx.getResources().getDimensionPixelSize(R.dimen.contentGallery_descriptionHeight);

		for (int i = 0; i < entries; i++) {
			entry = inflater.inflate(itemTypeLayoutIds[ITEM_TYPE_DESCRIPTION], null);
			LinearLayout.LayoutParams entryParams = new LinearLayout.LayoutParams(0, entryHeight, 1);
			entry.setLayoutParams(entryParams);

			entry.setOnClickListener(this);
			layout.addView(entry);

			View[] childViews = getChildViews(entry);
			childViews[10] = entry.findViewById(R.id.description);

			entriesWithDescription[i] = childViews;
		}

		return entriesWithDescription;
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			T content = (T)v.getTag();
			if (content != null) {
				listener.onEntryClicked(content);
			}
		}
	}

	@Override
	public void onImageDownloadComplete(ImageView sender, boolean downloaded) {
		View loadingView = null, button = null;
		View[] childViews = (View[])sender.getTag();
		if (sender == childViews[1]) { /* index: 1 = R.id.image */
			loadingView = childViews[4]; /* index: 4 = R.id.loading */
			button = childViews[7]; /* index: 7 = R.id.button */
		} else if (sender == childViews[2]) { /* index: 2 = R.id.image_1 */
			loadingView = childViews[5]; /* index: 5 = R.id.loading_1 */
		} else if (sender == childViews[3]) { /* index: 3 = R.id.image_2 */
			loadingView = childViews[6]; /* index: 6 = R.id.loading_2 */
		}

		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
		if (button != null) {
			button.setVisibility(View.VISIBLE);
		}
	}

	public interface OnEntryClickListener<T> {
		public void onEntryClicked(T content);
	}

	/**
	 * Wraps content with a link to the following entry, so getView can walk a row without indexing
	 * the list.
	 */
	private static class ContentEntry<T> {
		public final T content;
		public ContentEntry<T> next;

		public ContentEntry(T content) {
			this.content = content;
		}
	}
}
