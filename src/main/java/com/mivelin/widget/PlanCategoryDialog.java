/*
 * Bottom-anchored dialog fragment that lists marker categories and lets the user pick at most one.
 * newInstance stores the preselected MarkerInfo in the arguments, onCreate reads it back, and
 * onViewCreated builds a FlexibleAdapter over the shared rows list and fills it through
 * bindMainCategories. The Facility and Path Condition categories become expandable main rows
 * holding sub rows, and the others become directly selectable main rows. Taps go to
 * toggleSelectCategory, which flips the tapped row, clears other selections and reports the
 * result, or null, to the host through Callback.
 */
package com.mivelin.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.app.MarkerConstant;
import com.mivelin.listrow.PlanCategoryMainRow;
import com.mivelin.listrow.PlanCategorySubRow;
import com.mivelin.model.MarkerInfo;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlanCategoryDialog extends DialogFragment {
    public static final String EXTRA_SELECTED_MARKER_INFO = "EXTRA_SELECTED_MARKER_INFO";
    private RecyclerView recyclerView;
    /**
     * The adapter gets the same rows list that the binding and toggle code change, and each change
     * is pushed to it with updateDataSet.
     */
    FlexibleAdapter<IFlexible> listAdapter;
    ArrayList<IFlexible> rows = new ArrayList<>();
    /**
     * The single current choice, shared by binding and toggling; null means nothing is selected.
     */
    private MarkerInfo selectedMarkerInfo = null;
    /**
     * Set from the host context in onAttach. It stays null when the host does not implement
     * Callback, and every use checks for that.
     */
    private Callback callback;

    public static PlanCategoryDialog newInstance(MarkerInfo markerInfo) {
        PlanCategoryDialog fragment = new PlanCategoryDialog();
        Bundle args = new Bundle();
        // MarkerInfo is stored as a Serializable; a null markerInfo leaves selectedMarkerInfo null
        // in onCreate.
        args.putSerializable(EXTRA_SELECTED_MARKER_INFO, markerInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if ((arguments != null) && arguments.containsKey(EXTRA_SELECTED_MARKER_INFO)) {
            selectedMarkerInfo = (MarkerInfo)arguments.getSerializable(EXTRA_SELECTED_MARKER_INFO);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // 바텀시트 처럼 화면 하단에서 나타나게 스타일 설정
        if(dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            // A transparent window background lets the layout draw its own shape instead of the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().getAttributes().windowAnimations = R.style.BottomSheetDialogAnimation;
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_plan_category, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recyclerView);
        listAdapter = new FlexibleAdapter<>(rows, this);
        // Auto-collapse is off, so opening one expandable category leaves another one open.
        listAdapter.setStickyHeaders(true)
                .setDisplayHeadersAtStartUp(true)
                .setAutoCollapseOnExpand(false);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(listAdapter);

        ((LinearLayout) view.findViewById(R.id.cancelBtn)).setOnClickListener(v -> {
            // Cancel only notifies the host; this listener does not dismiss the dialog itself.
            if(callback != null) {
                callback.onCancelButtonClick();
            }
        });

        // Rows are bound only after the adapter exists, because bindMainCategories ends by calling
        // listAdapter.updateDataSet.
        bindMainCategories();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if(dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A host that is not a Callback only logs the cast failure here.
            callback = (Callback) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    private void bindMainCategories() {
        // Cleared first so that rebinding does not duplicate rows.
        rows.clear();

        // 카테고리의 모든 리스트를 가져온다
        List<String> catList = MarkerConstant.getRouteCatList();
        // 서브 카테고리를 가지고 있는 카테고리 리스트
        List<String> hasSubCategories = Arrays.asList(new String[]{getString(R.string.TXT_MARKER_Cat_Facility), getString(R.string.TXT_MARKER_Cat_Path_Condition)});

        // Categories are matched by their localized names, so catList must hold the same strings
        // as the resources checked above.
        for (String cat : catList) {
            boolean hasSub = hasSubCategories.contains(cat);
            if (hasSub) {
                // 서브 카테고리가 존재하는 카테고리 이면..
                int icon = -1;
                if (cat.equals(getString(R.string.TXT_MARKER_Cat_Facility))) {
                    icon = R.drawable.ic_plan_facilities;
                } else if (cat.equals(getString(R.string.TXT_MARKER_Cat_Path_Condition))) {
                    icon = R.drawable.ic_plan_condition;
                }

                // Header marker built from the category name. addSubCategories then gathers every
                // categoryTypes entry whose markerCat equals this marker's markerCat.
                MarkerInfo markerInfo = new MarkerInfo(cat, cat, "", icon, R.drawable.as_ic_map_poi, "");
                // A preselected marker in this category opens the row; for example, a selected
                // facility marker opens the Facility row.
                boolean isHasSelectedItem = selectedMarkerInfo != null && selectedMarkerInfo.markerCat.equals(cat);
                // The tap listener of an expandable header is empty, so selection happens only on
                // its sub rows.
                PlanCategoryMainRow mainRow = new PlanCategoryMainRow(markerInfo, true, false,
                        isHasSelectedItem ?
                                PlanCategoryMainRow.State.OPENED : PlanCategoryMainRow.State.CLOSED,
                        (selectedMarkerInfo1, isSelect) -> {

                        });
                // sub category 의 item을 row 에 추가한다
                addSubCategories(markerInfo, mainRow);
                rows.add(mainRow);

                // 펼쳐진 상태로 보여줘야하는 holder이면
                if (isHasSelectedItem) {
                    // Expansion comes after the sub items are added, so the opened row shows the
                    // preselected child.
                    mainRow.setExpanded(true);
                }
            } else {
                // 서브 카테고리가 존재하지 않는 카테고리 이면..
                MarkerInfo markerInfo = null;
                // The first categoryTypes entry with this markerCat stands for the whole category,
                // and a category with no such entry gets no row.
                for (MarkerInfo eventMarkerInfo : MarkerConstant.categoryTypes) {
                    if (eventMarkerInfo.markerCat.equals(cat)) {
                        markerInfo = eventMarkerInfo;
                        break;
                    }
                }
                if(markerInfo != null) {
                    // Preselection compares with MarkerInfo.equals, so the argument must equal
                    // this exact entry.
                    boolean isSelected = (selectedMarkerInfo != null && selectedMarkerInfo.equals(markerInfo));
                    // false marks a row without sub items, and its taps go to the plain-row branch
                    // of toggleSelectCategory.
                    rows.add(new PlanCategoryMainRow(markerInfo, false, isSelected, PlanCategoryMainRow.State.CLOSED,
                            (item, isSelect) -> toggleSelectCategory(item, false)));
                }
            }
        }

        listAdapter.updateDataSet(rows);
    }

    /**
     * Collects every categoryTypes entry whose markerCat matches the header, keeping their order,
     * and attaches each as a sub row whose taps toggle through the sub-item branch.
     */
    private void addSubCategories(MarkerInfo categoryMainMarker, PlanCategoryMainRow mainCategoryRow) {
        ArrayList<MarkerInfo> subCategories = new ArrayList<>();
        for(MarkerInfo subCategory : MarkerConstant.categoryTypes) {
            if (subCategory.markerCat.equals(categoryMainMarker.markerCat)) {
                subCategories.add(subCategory);
            }
        }

        for (int i = 0; i < subCategories.size(); i++) {
            MarkerInfo subCategory = subCategories.get(i);
            boolean isSelected = (selectedMarkerInfo != null && selectedMarkerInfo.equals(subCategory));
            // The second argument is true only for the first sub row; with three matches the flags
            // are true, false, false.
            mainCategoryRow.addSubItem(new PlanCategorySubRow(subCategory, i == 0, isSelected, item -> {
                toggleSelectCategory(item, true);
            }));
        }
    }

    /**
     * Works in two phases. First it flips the tapped row and sets selectedMarkerInfo to that item
     * or to null; then, if something is now selected, it clears stale selections in other rows,
     * and finally it reports selectedMarkerInfo. Example: plain row A is selected and plain row B
     * is tapped, so B becomes selected, selectedMarkerInfo is B, A is cleared and the host gets B.
     * Tapping B again clears it and the host gets null.
     */
    private void toggleSelectCategory(MarkerInfo selectedItem, boolean isSubItem) {
        if(isSubItem) {
            // 서브 카테고리 선택 시
            for(int i = 0; i < rows.size(); i++) {
                IFlexible rowItem = rows.get(i);
                if (rowItem instanceof PlanCategoryMainRow) {
                    PlanCategoryMainRow mainRow = (PlanCategoryMainRow) rowItem;
                    // 서브 카테고리를 가지고 있는 카테고리 아이템 중 서브 카테고리의 marker cat 과 동일한지 확인하고 같으면 체크상태를 토글한다
                    if(mainRow.getMarkerInfo().markerCat.equals(selectedItem.markerCat)) {
                        List<PlanCategorySubRow> subRows = mainRow.getSubItems();
                        for(int j = 0; j < subRows.size(); j++) {
                            PlanCategorySubRow subRow = subRows.get(j);
                            if(subRow.getMarkerInfo().equals(selectedItem)) {
                                if(subRow.isSelected()) {
                                    // 선택된 상태면 선택을 해제한다
                                    selectedMarkerInfo = null;
                                    subRow.setSelected(false);
                                } else {
                                    // 선택되지 않은 상태면 해당 서브 카테고리를 선택한다
                                    selectedMarkerInfo = selectedItem;
                                    subRow.setSelected(true);
                                }
                                // This break stops only the sub-row loop; the outer loop still
                                // visits the remaining rows.
                                listAdapter.updateDataSet(rows);
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            // 서브 카테고리 가 없는 카테고리 선택 시
            for (int i = 0; i < rows.size(); i++) {
                IFlexible row = rows.get(i);
                if (row instanceof PlanCategoryMainRow) {
                    PlanCategoryMainRow mainCategoryRow = (PlanCategoryMainRow) row;
                    // 카테고리 아이템이 선택된 아이템과 동일한지 확인하고 같으면 체크상태를 토글한다
                    if(mainCategoryRow.getMarkerInfo().equals(selectedItem)) {
                        if (mainCategoryRow.isSelected()) {
                            // 선택된 상태면 선택을 해제한다
                            selectedMarkerInfo = null;
                            mainCategoryRow.setSelected(false);
                        } else {
                            // 선택되지 않은 상태면 해당 카테고리를 선택한다
                            selectedMarkerInfo = selectedItem;
                            mainCategoryRow.setSelected(true);
                        }
                        // Here break leaves the row loop as soon as the tapped row is handled.
                        listAdapter.updateDataSet(rows);
                        break;
                    }
                }
            }
        }

        // Runs only when a row was just selected; a deselection needs no cleanup.
        if(selectedMarkerInfo != null) {
            // 다른 카테고리 아이템의 선택을 해제한다.
            for(int i = 0; i < rows.size(); i++) {
                IFlexible rowItem = rows.get(i);
                if(rowItem instanceof PlanCategoryMainRow) {
                    PlanCategoryMainRow mainCategoryRow = (PlanCategoryMainRow) rowItem;
                    if(mainCategoryRow.isHasSubCategory()) {
                        // 서브 카테고리의 리스트를 돌며 선택된 아이템 외의 선택된 아이템을 선택 해제한다
                        List<PlanCategorySubRow> subRows = mainCategoryRow.getSubItems();
                        // Within each header only the first stale sub row is cleared, and the scan
                        // then moves on to the next header.
                        for (int j = 0; j < subRows.size(); j++) {
                            PlanCategorySubRow subRow = subRows.get(j);
                            boolean isSelectedSubRow = subRow.getMarkerInfo().equals(selectedMarkerInfo);
                            boolean isSelectedRow = subRow.isSelected();
                            if (!isSelectedSubRow && isSelectedRow) {
                                subRow.setSelected(false);
                                listAdapter.updateDataSet(rows);
                                break;
                            }
                        }
                    } else {
                        // 선택된 아이템 외의 아이템을 선택 해제한다
                        boolean isSelectedRow = mainCategoryRow.getMarkerInfo().equals(selectedMarkerInfo);
                        // For plain rows, the break below ends the whole scan at the first stale
                        // row, relying on at most one earlier selection.
                        boolean isSelected = mainCategoryRow.isSelected();
                        if (!isSelectedRow && isSelected) {
                            mainCategoryRow.setSelected(false);
                            listAdapter.updateDataSet(rows);
                            break;
                        }
                    }
                }
            }
        }

        // The host receives the new choice, or null after a deselection.
        if(callback != null) {
            callback.onPlanCategorySelect(selectedMarkerInfo);
        }
    }

    /**
     * Implemented by the host Activity, since onAttach casts the context to this type.
     */
    public interface Callback {
        void onPlanCategorySelect(MarkerInfo item);
        void onCancelButtonClick();
    }
}
