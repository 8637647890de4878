/*
 * Holds the chain of tracks a train will run over, where switches[i] joins tracks[i] to
 * tracks[i+1]. One constructor checks an explicit list of polylines, confirming that each pair is
 * joined by the switch ahead in the direction of travel. The other builds a route to a target: it
 * first reuses a matching entry in the rail yard's wayCache, and otherwise runs the depth-first
 * searchRoute and caches the result. distanceToTarget then measures along the chain, and all
 * errors go through the train's reportError.
 */
package com.xj.anylogic.libraries.rail;

import com.xj.anylogic.engine.presentation.ShapePolyLine;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

final class TrainRoute implements Serializable {
    private Train train;
    Track[] tracks;
    Switch[] switches;
    private static final long serialVersionUID = 1L;

    TrainRoute(Train train, boolean head, ShapePolyLine[] route, ShapePolyLine target, double targetOffset) {
        this.train = train;
        RailYard railYard = train.getRailYard();
        if (train.getTrack(head) != route[0]) {
            this.reportError("The first track in the route must be the current track");
        }

        if (target != null && target != route[route.length - 1]) {
            this.reportError("The last track in the route must be the target track");
        }

        boolean orientation = train.getOrientation(head);
        // towardsEnd equals orientation == head. For example, orientation true with head true
        // gives true, and orientation false with head true gives false.
        boolean towardsEnd = orientation?head:!head;
        // Only a single-track route is checked for a target offset behind the train, since a
        // longer route leaves the current track first.
        if (route.length == 1 && isBehind(train.getOffset(head), towardsEnd, targetOffset)) {
            railYard.getTrack(route[0]).highlight();
            this.reportError("The target offset is already behind, given the route and the direction of movement");
        }

        this.tracks = new Track[route.length];

        Switch nextSwitch;
        for (int i = 0; i < route.length; ++i) {
            this.tracks[i] = railYard.getTrack(route[i]);
        }

        // n tracks have n - 1 joining switches, so a one-track route gets an empty array.
        this.switches = new Switch[this.tracks.length - 1];

        for (int i = 0; i < this.tracks.length - 1; ++i) {
            Track current = this.tracks[i];
            Track next = this.tracks[i + 1];
            if ((nextSwitch = current.getSwitch(towardsEnd)) != null) {
                // Through a trailing point the next track must be getTrack(0); otherwise it must
                // be getTrack(1) or getTrack(2).
                if (nextSwitch.isTrailingPoint(current) && next == nextSwitch.getTrack(0) || !nextSwitch.isTrailingPoint(current) && (next == nextSwitch.getTrack(1) || next == nextSwitch.getTrack(2))) {
                    this.switches[i] = nextSwitch;
                    // If the switch sits at the next track's beginning, the train runs towards
                    // that track's end; otherwise it runs towards its beginning.
                    towardsEnd = next.getSwitch(false) == nextSwitch;
                } else {
                    current.highlight();
                    next.highlight();
                    this.reportError("The track " + current.getPolyline().getName() + " is not directly connected to the next track in the route: " + next.getPolyline().getName());
                }
            } else {
                current.highlight();
                next.highlight();
                this.reportError("The track " + current.getPolyline().getName() + " is open-ended and not connected to the next track in the route: " + next.getPolyline().getName());
            }
        }

    }

    /**
     * Searches for a route that avoids the excluded tracks, reusing a cached route with the same
     * start, direction and target that runs over none of them.
     */
    TrainRoute(Train train, boolean head, ShapePolyLine target, double targetOffset, ShapePolyLine[] excluded) {
        this.train = train;
        RailYard railYard = train.getRailYard();
        ShapePolyLine current;
        if (containsLine(excluded, current = train.getTrack(head))) {
            this.reportError("The current track cannot be im the list of tracks the route should not cintain: " + current.getName());
        }

        if (containsLine(excluded, target)) {
            this.reportError("The target track cannot be im the list of tracks the route should not cintain: " + target.getName());
        }

        double offset = train.getOffset(head);
        boolean orientation = train.getOrientation(head);
        boolean towardsEnd = orientation?head:!head;
        // When the target lies ahead on the current track, the route is that single track with no
        // switches, and neither the cache nor the search is used.
        if (current == target && !isBehind(offset, towardsEnd, targetOffset)) {
            this.tracks = new Track[]{railYard.getTrack(target)};
            this.switches = new Switch[0];
        } else {
            Track startTrack = railYard.getTrack(current);
            Track targetTrack = railYard.getTrack(target);
            Iterator<RailYard.CachedRoute> iterator = railYard.wayCache.iterator();

            RailYard.CachedRoute cached;
            // The loop skips cached routes with a different start track, direction or target, and
            // those that run over an excluded track. The first match ends the loop.
            do {
                if (!iterator.hasNext()) {
                    // When the cache is exhausted, a fresh search starts at depth 0 with no
                    // visited switches.
                    if (!this.searchRoute(startTrack, towardsEnd, targetTrack, 0, new LinkedList<Switch>(), excluded)) {
                        railYard.getTrack(current).highlight();
                        railYard.getTrack(target).highlight();
                        this.reportError("There is no straight route from " + current.getName() + ", offset " + (int)offset + " to " + target.getName() + ", offset " + (int)targetOffset + "\n" + "if starting towards the " + (towardsEnd?"end":"beginning") + " of " + current.getName());
                    } else {
                        // The cache stores these arrays by reference, and the lookup above shares
                        // them with later routes.
                        railYard.wayCache.add(new RailYard.CachedRoute(startTrack, towardsEnd, targetTrack, this.tracks, this.switches));
                    }

                    return;
                }

                cached = iterator.next();
            } while (cached.startTrack != startTrack || cached.towardsEnd != towardsEnd || cached.targetTrack != targetTrack || runsOver(cached.tracks, excluded));

            // The matched route's arrays are shared, not copied.
            this.tracks = cached.tracks;
            this.switches = cached.switches;
        }

    }

    /**
     * Example: track lengths 100, 50 and 80, trackIndex 0, offset 30, towardsEnd true and
     * targetOffset 20. The sum is 70 left on the first track plus 50 for the middle one, making
     * 120. If the last track is entered at its beginning (its start switch is the last switch), 20
     * is added for 140; otherwise 80 - 20 = 60 is added for 180.
     */
    final double distanceToTarget(int trackIndex, double offset, boolean towardsEnd, double targetOffset) {
        double distance;
        if (trackIndex == this.tracks.length - 1) {
            // On the last track the difference is signed by direction, and a negative value means
            // the target was already passed.
            if ((distance = towardsEnd?targetOffset - offset:offset - targetOffset) < 0.0D) {
                this.reportError("INTERNAL ERROR: distance to target < 0 ");
            }

            return distance;
        } else {
            distance = towardsEnd?this.tracks[trackIndex].getLength() - offset:offset;

            for (int i = trackIndex + 1; i < this.tracks.length - 1; ++i) {
                distance += this.tracks[i].getLength();
            }

            Track last;
            return (last = this.tracks[this.tracks.length - 1]).getSwitch(false) == this.switches[this.switches.length - 1] ? distance + targetOffset : distance + (last.getLength() - targetOffset);
        }
    }

    public final String toString() {
        // Lists track and switch names alternately in route order, ending with the last track.
        String text = "Route requested by + " + this.train.hashCode() + " { ";

        for (int i = 0; i < this.tracks.length - 1; ++i) {
            text += this.tracks[i].getPolyline().getName() + ".." + this.switches[i].getOval().getName() + "..";
        }

        text += this.tracks[this.tracks.length - 1].getPolyline().getName() + " }";
        return text;
    }

    // Depth-first search; the route arrays are allocated at the target and filled in on the way back.
    private boolean searchRoute(Track track, boolean towardsEnd, Track target, int depth, LinkedList<Switch> visited, ShapePolyLine[] excluded) {
        if (containsLine(excluded, track.getPolyline())) {
            return false;
        }
        // depth counts the tracks on the path so far. Requiring depth > 1 means the start track
        // only counts as the target when it is reached again after leaving it.
        depth++;
        if (track == target && depth > 1) {
            // The arrays are sized once the target is reached, then filled at index depth - 1 as
            // the recursion unwinds.
            this.tracks = new Track[depth];
            this.switches = new Switch[depth - 1];
        } else {
            Switch nextSwitch;
            if ((nextSwitch = track.getSwitch(towardsEnd)) == null) {
                return false;
            } else if (visited.contains(nextSwitch)) {
                return false;
            }
            visited.addLast(nextSwitch);
            Track next;
            // A trailing point leads to one track; otherwise branch 1 is tried before branch 2.
            if (nextSwitch.isTrailingPoint(track)) {
                if (!this.searchRoute(next = nextSwitch.nextTrack(track), next.getSwitch(false) == nextSwitch, target, depth, visited, excluded)) {
                    // Removing the switch on failure lets another path go through it later.
                    visited.removeLast();
                    return false;
                }

                this.switches[depth - 1] = nextSwitch;
            } else {
                Track branch;
                if (this.searchRoute(branch = nextSwitch.getTrack(1), branch.getSwitch(false) == nextSwitch, target, depth, visited, excluded)) {
                    this.switches[depth - 1] = nextSwitch;
                } else {
                    if (!this.searchRoute(next = nextSwitch.getTrack(2), next.getSwitch(false) == nextSwitch, target, depth, visited, excluded)) {
                        visited.removeLast();
                        return false;
                    }

                    this.switches[depth - 1] = nextSwitch;
                }
            }
        }

        this.tracks[depth - 1] = track;
        return true;
    }

    // True if the target offset lies behind the current offset for the given direction.
    private static boolean isBehind(double offset, boolean towardsEnd, double targetOffset) {
        // Example: towardsEnd true, offset 50 and targetOffset 30 gives true. A targetOffset equal
        // to offset is never behind.
        return towardsEnd && targetOffset < offset || !towardsEnd && targetOffset > offset;
    }

    void reportError(String message) {
        this.train.reportError(message);
    }

    // True if one of the tracks is drawn by one of the lines.
    private static boolean runsOver(Track[] tracks, ShapePolyLine[] lines) {
        for (Track track : tracks) {
            if (containsLine(lines, track.getPolyline())) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsLine(ShapePolyLine[] lines, ShapePolyLine line) {
        // A null list excludes nothing, and matching is by reference.
        if (lines == null) {
            return false;
        } else {
            for (ShapePolyLine candidate : lines) {
                if (candidate == line) {
                    return true;
                }
            }

            return false;
        }
    }
}
