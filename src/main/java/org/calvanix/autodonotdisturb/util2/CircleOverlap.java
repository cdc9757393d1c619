package org.calvanix.autodonotdisturb.util2;

public class CircleOverlap {

    /**
     * Returns the area of the region where two circles with the given radii and centre distance overlap
     */
    public static double intersectionArea(double radius1, double radius2, double distance){
        // Only the gap between the centres matters, so a negative distance counts like a positive
        // one.
        distance = Math.abs(distance);
        // Circles farther apart than the sum of their radii do not touch.
        if(distance > radius1+radius2){
            return 0;
        }
        // One circle lies wholly inside the other, a shared centre included: the smaller one is
        // the overlap.
        if(distance <= Math.abs(radius1-radius2)){
            return Math.PI * Math.pow(Math.min(radius1, radius2), 2D);
        }

        double r1Squared,r2Squared, dSquared , area;
        r1Squared = Math.pow(radius1, 2D);
        r2Squared = Math.pow(radius2, 2D);
        dSquared = Math.pow(distance, 2D);

        // Two circular segments minus the kite between the centres and the crossing points; e.g.
        // radii 1 and 1 at distance 1 give about 1.228.
        area = r1Squared * Math.acos((dSquared+r1Squared-r2Squared)/(2D*distance*radius1)) + r2Squared *
                Math.acos((dSquared+r2Squared-r1Squared)/(2D*distance*radius2)) - 0.5D *
                        Math.sqrt((-distance + radius1 + radius2) * (distance + radius1 - radius2) *
                                (distance - radius1 + radius2) * (distance + radius1 + radius2));

        return area;
    }

    /**
     * Returns the fraction of the circle with radius 'radius' that lies within the circle with radius 'otherRadius'
     */
    public static double overlapFraction(double radius, double otherRadius, double distance){
        // This circle lies wholly inside the other; e.g. radius 1, otherRadius 5, distance 2 gives
        // 3 < 5, so 1.
        if(distance + radius < otherRadius){
            return 1D;
        }else {
            return intersectionArea(radius, otherRadius, distance) / (Math.PI * Math.pow(radius, 2D));
        }
    }

}
