/*
 * Lists sprints in a spinner with the platform's simple spinner layouts, but sets each row's text
 * to the sprint's title instead of the toString text ArrayAdapter would show.
 */
package pm.ora.mobile.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import pm.ora.mobile.projectData.ProjectStore;

/**
 * The sprints of a sprint view, each shown by its title.
 */
public class SprintsSpinnerAdapter extends ArrayAdapter<ProjectStore.Sprints> {
    public SprintsSpinnerAdapter(Context context, ArrayList<ProjectStore.Sprints> sprints) {
        super(context, android.R.layout.simple_spinner_item, sprints);
        // The open drop-down uses the platform's dropdown row; the closed spinner uses the simple
        // item.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Both the closed view and each drop-down row pass through withTitle.
        return withTitle(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return withTitle(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * The root of both platform layouts is a TextView, so the cast holds, and getItem supplies the
     * sprint at that position.
     */
    private View withTitle(View view, int position) {
        ((TextView) view).setText(getItem(position).title);
        return view;
    }
}
