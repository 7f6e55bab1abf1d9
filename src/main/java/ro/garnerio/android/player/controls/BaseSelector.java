/*
 * Abstract base for selector panels that hold a weak reference to the player and a JSON array of
 * items; subclasses inflate their layout, attach it to a bottom panel, take data and refresh on
 * selection.
 */
package ro.garnerio.android.player.controls;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import org.json.JSONArray;

import ro.garnerio.android.player.GarneRioPlayer;

public abstract class BaseSelector {
	protected WeakReference<GarneRioPlayer> m_mdPlayer;
	protected JSONArray m_items;
	
	abstract public void inflateLayout(LayoutInflater inflater);
	abstract public View getLayout();
	abstract public void updateView(int superstationIndex);
	abstract public void setData(JSONArray superstations);
	abstract public void addToLayout(android.widget.RelativeLayout bottomPanelLayout, View clipperLayout, View appView);
}
