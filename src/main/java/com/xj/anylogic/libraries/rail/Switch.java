package com.xj.anylogic.libraries.rail;

import com.xj.anylogic.engine.presentation.ShapeOval;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.awt.Color;

/**
 * A switch of the rail yard, drawn as an oval, that joins three track ends. Track 0 comes from the
 * opposite side of tracks 1 and 2, the branches; branch 1 is the straighter continuation of track 0.
 * A car coming from track 0 runs onto the selected branch; a car coming from a branch (a trailing
 * point) runs onto track 0.
 */
public class Switch implements java.io.Serializable {

	/** The rail yard the switch belongs to */
	final RailYard yard;
	
	/** The oval the switch was built from */
	final ShapeOval oval;
	
	/** The car whose head has passed the switch while its tail has not, null when the switch is free */
	RailCar seizedCar;
	
	/** Track 0 and the two branches */
	final Track[] tracks;
	
	/** The branch a car coming from track 0 runs onto */
	private Track selected;
	
	/** The oval fill as drawn by the model author */
	private final Color fill;

	Switch(RailYard yard, ShapeOval oval, Track[] tracks) {
		this.yard = yard;
		this.oval = oval;
		this.tracks = tracks;
		this.selected = tracks[1];
		this.fill = oval.getFillColor();
	}
	
	private static final long serialVersionUID = 1L;

	/** The oval of the switch */
	public ShapeOval getOval() { return oval; }

	/** Track 0 (the common one) or branch 1 or 2 */
	public Track getTrack(int index) { return tracks[index]; }

	/** True if the track is a branch of this switch: a car coming from it passes a trailing point */
	public boolean isTrailingPoint(Track track) { return track != tracks[0]; }

	/** The track a car coming from the given track runs onto */
	public Track nextTrack(Track from) { return isTrailingPoint(from) ? tracks[0] : selected; }

	/** Throws the switch to the given branch */
	public void setSelectedTrack(Track branch) { selected = branch; }

	/** True if the track begins at this switch */
	public boolean trackStarts(Track track) { return track.getSwitch(false) == this; }

	boolean joins(Track track) { return tracks[0] == track || tracks[1] == track || tracks[2] == track; }

	/** Frees the switch if the car holds it */
	void releaseCar(RailCar car) {
		if (seizedCar == car) seizedCar = null;
		updateState();
	}

	/** Shows on the oval whether a car is over the switch */
	void updateState() {
		oval.setFillColor(seizedCar != null ? UtilitiesColor.maroon : fill);
	}

	/** Marks the switch on screen */
	public void highlight() {
		oval.setLineColor(UtilitiesColor.red);
		oval.setLineWidth(3);
	}
}
