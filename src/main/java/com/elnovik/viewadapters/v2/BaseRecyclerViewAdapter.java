/*
 * Generic adapter over a list of RecyclerViewModel rows; each row supplies its item type, its
 * identity and content checks for diffing, and its own binding. Whole-list updates go through
 * calculateDiff, which uses DiffUtil so that RecyclerView gets precise insert, remove and change
 * events. An optional empty-state row is appended when the list is empty and removed again once
 * real rows are added. A data observer also shows it whenever a removal leaves the list empty.
 * Holders come from ViewHolderFactory by view type. The many lookup helpers differ in whether they
 * test the row object or the model it wraps (getModel).
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.utilities.Action;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.recyclermodels.EmptyViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.UnknownModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BaseRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	protected Context context;
	protected LayoutInflater inflater;
	/**
	 * This is the only row store. calculateDiff replaces the reference, so subclasses must always
	 * read the field afresh.
	 */
	protected List<RecyclerViewModel> models;
	private ViewHolderFactory viewHolderFactory;
	/**
	 * Set when the empty row is appended. removeEmptyModel only scans for it while this is true.
	 */
	private boolean isEmptyModelVisible;
	private RecyclerViewModel emptyViewModel;

	public BaseRecyclerViewAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.models = new ArrayList<>();
		this.viewHolderFactory = new ViewHolderFactory();
		// Covers every path that ends in a removal event, such as removeModel, removeEntries and
		// diff removals, so an emptied list shows its empty row.
		registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				super.onItemRangeRemoved(positionStart, itemCount);
				if (getItemCount() == 0) {
					showEmptyView();
				}
			}
		});
	}

	public void showEmptyView() {
		// Does nothing until initEmptyModel has provided an empty row, or if one already sits at
		// position 0.
		if (emptyViewModel == null || isShowingEmptyView()) {
			return;
		}
		isEmptyModelVisible = true;
		models.add(emptyViewModel);
		notifyItemInserted(models.size() - 1);
	}

	public void setModels(List<RecyclerViewModel> modelList) {
		long now = System.currentTimeMillis();
		// A null list keeps the current rows but still updates the empty state below.
		if (modelList != null)
			calculateDiff(modelList);
		if (getItemCount() == 0) {
			showEmptyView();
		} else {
			removeEmptyModel();
		}
	}

	/**
	 * Appends by putting the current rows at the front of the caller's list, which then becomes
	 * the adapter's list. Example: rows [A, B] with modelList [C] become [A, B, C], and the diff
	 * reports one insert at 2. An empty row carried over is removed afterwards by
	 * removeEmptyModel.
	 */
	public void addModels(List<RecyclerViewModel> modelList) {
		if(modelList != null && !modelList.isEmpty()) {
			modelList.addAll(0, models);

			calculateDiff(modelList);
		}
		if (getItemCount() == 0) {
			showEmptyView();
		} else {
			removeEmptyModel();
		}
	}

	private void removeEmptyModel() {
		if (isEmptyModelVisible) {
			removeEntries(new Predicate<RecyclerViewModel>() {
				@Override
				public boolean apply(RecyclerViewModel recyclerViewModel) {
					// 9115 is the empty view's item type
					return recyclerViewModel.getItemType() == Constants.ViewTypes.EMPTY_VIEW;
				}
			});
		}
	}

	/**
	 * pos must lie between 0 and the row count; the empty row is removed after the insert.
	 */
	public void addModel(RecyclerViewModel model, int pos) {
		models.add(pos, model);
		notifyItemInserted(pos);
		removeEmptyModel();
	}

	/**
	 * Zero-based count of rows whose wrapped model is of clazz. Example: wrapped models [X, Y, X]
	 * with occurence 1 return index 2. indexOfClass, by contrast, tests the row object itself.
	 */
	public int indexOfModelClass(Class<?> clazz, int occurence) {
		int currentOccurence = 0;
		int currentIndex = 0;
		for (RecyclerViewModel model : models) {
			if (clazz.isInstance(model.getModel())) {
				if (currentOccurence == occurence) {
					return currentIndex;
				}
				currentOccurence++;
			}
			currentIndex++;
		}
		return -1;
	}

	/**
	 * Tests the row objects; findAllWithModelClass tests the models they wrap.
	 */
	public List<RecyclerViewModel> findAllWithClass(Class<?> clazz) {
		List<RecyclerViewModel> list = new ArrayList<>();
		for (RecyclerViewModel model : models) {
			if (clazz.isInstance(model)) {
				list.add(model);
			}
		}
		return list;
	}

	public <T> List<T> findAllWithModelClass(Class<T> clazz) {
		List<T> list = new ArrayList<>();
		for (RecyclerViewModel model : models) {
			if (clazz.isInstance(model.getModel())) {
				//noinspection unchecked
				list.add((T) model.getModel());
			}
		}
		return list;
	}

	public <T> void doForEach(Class<T> clazz, Action<T> actor) {
		for (RecyclerViewModel model : models) {
			if (clazz.isInstance(model.getModel())) {
				@SuppressWarnings("unchecked") T model1 = (T) model.getModel();
				actor.act(model1);
			}
		}
	}

	public List<RecyclerViewModel> findAll(Predicate<RecyclerViewModel> predicate) {
		final List<RecyclerViewModel> list = new ArrayList<>();
		for (RecyclerViewModel model : models) {
			if (predicate.apply(model)) {
				list.add(model);
			}
		}
		return list;
	}

	public RecyclerViewModel find(Predicate<RecyclerViewModel> predicate) {
		for (RecyclerViewModel model : models) {
			if (predicate.apply(model)) {
				return model;
			}
		}
		return null;
	}

	public int indexOfID(long itemId) {
		int index = -1;
		for (RecyclerViewModel recyclerViewModel : models) {
			if (recyclerViewModel.getItemId() == itemId) {
				index = models.indexOf(recyclerViewModel);
				break;
			}
		}
		return index;
	}

	public int indexOfModel(Predicate<RecyclerViewModel> predicate) {
		int index = -1;
		for (RecyclerViewModel recyclerViewModel : models) {
			if (predicate.apply(recyclerViewModel)) {
				index = models.indexOf(recyclerViewModel);
				break;
			}
		}
		return index;
	}

	public <T> int indexOfModel(Class<T> clazz, Predicate<T> predicate) {
		for (RecyclerViewModel model : models) {
			//noinspection unchecked
			if (clazz.isInstance(model.getModel()) && predicate.apply((T) model.getModel())) {
				return models.indexOf(model);
			}
		}
		return -1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The factory returns null for types it does not know; a blank View in an UnknownModel
		// holder is used instead, so RecyclerView still gets a holder.
		RecyclerView.ViewHolder viewHolder = viewHolderFactory.createViewHolder(parent, viewType, inflater);
		if (viewHolder != null) {
			return viewHolder;
		} else {
			return new UnknownModel.ViewHolder(new View(parent.getContext()));
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// -1 is the type that getItemViewType gives a null row; such rows are not bound through a
		// model.
		if (getItemViewType(position) == -1) {
			bindUnknown(holder, position);
		} else {
			models.get(position).onBindViewHolder(holder, position);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
		// Binds without payloads become full binds; with payloads, the model does a partial bind.
		if (payloads == null || payloads.isEmpty()) {
			onBindViewHolder(holder, position);
		} else {
			models.get(position).onBindViewHolder(holder, position, payloads);
		}
	}

	private void bindUnknown(RecyclerView.ViewHolder holder, int position) {
		ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
		RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) params;
		if (layoutParams == null) {
			layoutParams = new RecyclerView.LayoutParams(0, 0);
		}
		layoutParams.height = 0;
	}

	@Override
	public int getItemCount() {
		return models == null ? 0 : models.size();
	}

	@Override
	public long getItemId(int position) {
		// No stable id is reported for any row. Row ids from getItemId on the models are used only
		// by the lookup helpers.
		return -1;
	}

	@Override
	public int getItemViewType(int position) {
		RecyclerViewModel item = models.get(position);
		return item != null ? item.getItemType() : -1;
	}

	/**
	 * Compares the current rows with newModels using the old rows' isSameItem and isSameContent,
	 * synchronously on the calling thread. models must be replaced before dispatchUpdatesTo,
	 * because observers such as the empty-view check read getItemCount during the callbacks and
	 * would otherwise see the old size. The list passed in becomes models itself, so changes the
	 * caller makes to it later show up in the adapter.
	 */
	public void calculateDiff(final List<RecyclerViewModel> newModels) {
		DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
			@Override
			public int getOldListSize() {
				return models.size();
			}

			@Override
			public int getNewListSize() {
				return newModels.size();
			}

			@Override
			public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
				RecyclerViewModel oldItem = models.get(oldItemPosition);
				RecyclerViewModel newItem = newModels.get(newItemPosition);
				return oldItem.isSameItem(newItem);

			}

			@Override
			public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
				RecyclerViewModel oldItem = models.get(oldItemPosition);
				RecyclerViewModel newItem = newModels.get(newItemPosition);
				return oldItem.isSameContent(newItem);

			}
		});
		models = newModels;
		diffResult.dispatchUpdatesTo(this);
	}

	/**
	 * Matches by equals; a model that is not present is ignored.
	 */
	public void removeModel(RecyclerViewModel model) {
		int index = models.indexOf(model);
		if (index > -1) {
			models.remove(model);
			notifyItemRemoved(index);
		}
	}

	public int indexOfClass(Class<?> clazz, int occurence) {
		return indexOfClass(models, clazz, occurence);
	}

	public int indexOfClass(Class<?> clazz) {
		return indexOfClass(clazz, 0);
	}

	/**
	 * occurence is zero-based and counts rows that are instances of clazz; -1 means fewer matches
	 * exist than requested.
	 */
	public int indexOfClass(List<RecyclerViewModel> models, Class<?> clazz, int occurence) {
		int currentOccurence = 0;
		int currentIndex = 0;
		for (RecyclerViewModel recyclerViewModel : models) {
			if (clazz.isInstance(recyclerViewModel)) {
				if (currentOccurence == occurence) {
					return currentIndex;
				}
				currentOccurence++;
			}
			currentIndex++;
		}
		return -1;
	}

	public int indexOf(RecyclerViewModel model) {
		return models.indexOf(model);
	}

	/**
	 * Matching indexes are collected in one pass and then removed in descending order, so no
	 * removal shifts an index still waiting. Example: with matches at 1 and 3, removing 1 first
	 * would move the old row 3 to index 2.
	 */
	public boolean removeEntries(Predicate<RecyclerViewModel> predicate) {
		Iterator<RecyclerViewModel> iterator = models.iterator();
		List<Integer> indexesToRemove = new ArrayList<>();
		RecyclerViewModel item;
		int position = 0;
		while (iterator.hasNext()) {
			item = iterator.next();
			if (predicate.apply(item)) {
				// The running position is recorded, so equal duplicates each keep their own
				// index.
				indexesToRemove.add(position);
			}
			position++;
		}
		Collections.sort(indexesToRemove, Collections.reverseOrder());
		for (int index : indexesToRemove) {
			models.remove(index);
			notifyItemRemoved(index);
		}
		return !indexesToRemove.isEmpty();
	}

	/**
	 * Reports a full data change rather than a removal, so the removal observer does not run and
	 * no empty row is added.
	 */
	public void clear() {
		models.clear();
		notifyDataSetChanged();
	}

	public RecyclerViewModel getModelAt(int i) {
		return models.get(i);
	}

	public void initEmptyModel(EmptyViewData emptyViewData) {
		emptyViewModel = new EmptyViewModel(context, emptyViewData);
	}

	/**
	 * Only position 0 is checked, because the empty row is added to an empty list.
	 */
	public boolean isShowingEmptyView() {
		if (getItemCount() == 0) {
			return false;
		}
		return getItemViewType(0) == Constants.ViewTypes.EMPTY_VIEW;
	}

	/**
	 * Tests the row class, not the wrapped model, and returns the first row with that id, or null.
	 */
	public <T> T findWithID(final Class<T> clz, final long postId) {
		//noinspection unchecked
		return (T) find(new Predicate<RecyclerViewModel>() {
			@Override
			public boolean apply(RecyclerViewModel recyclerViewModel) {
				return clz.isInstance(recyclerViewModel) && recyclerViewModel.getItemId() == postId;
			}
		});
	}

	/**
	 * Only the first row of clz is refreshed.
	 */
	public boolean notifyChanged(Class<?> clz) {
		int itemIndex = indexOfClass(clz);
		if (itemIndex != -1) {
			notifyItemChanged(itemIndex);
			return true;
		}
		return false;
	}

	public void notifyChanged(int itemType) {
		for (int i = 0; i < models.size(); i++) {
			if (models.get(i).getItemType() == itemType) {
				notifyItemChanged(i);
			}
		}
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		// -1 means the holder is no longer tied to a row, for example while it is being removed;
		// the model is then not told.
		int position = holder.getAdapterPosition();
		if (position == -1) {
			return;
		}
		RecyclerViewModel recyclerViewModel = models.get(position);

		recyclerViewModel.onViewAttachedToWindow(holder);
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		int position = holder.getAdapterPosition();
		if (position == -1) {
			return;
		}

		RecyclerViewModel recyclerViewModel = models.get(position);

		recyclerViewModel.onViewDetachedFromWindow(holder);
	}

	public RecyclerViewModel findWithItemType(int itemType) {
		RecyclerViewModel viewModel = null;
		for (RecyclerViewModel model : models) {
			if (model.getItemType() == itemType) {
				viewModel = model;
				break;
			}
		}
		return viewModel;
	}

	/**
	 * Works on a copy and appends the new rows at the end, so replacements do not keep the old
	 * positions. Example: [A type 1, B type 2, C type 1] with vhType 1 and modelList [D] becomes
	 * [B, D], diffed by setModels.
	 */
	public void replaceAll(List<RecyclerViewModel> modelList, int vhType) {
		// drop every model of the given item type
		List<RecyclerViewModel> newList = new ArrayList<>(models);
		Iterator<RecyclerViewModel> iterator = newList.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getItemType() == vhType) {
				iterator.remove();
			}
		}
		//add new models
		newList.addAll(modelList);
		setModels(newList);
	}

}
