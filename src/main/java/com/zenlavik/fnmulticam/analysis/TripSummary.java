package com.zenlavik.fnmulticam.analysis;

/** The driving of one period: time (s), distance (km), average speed (km/h), fuel (l) and its cost. */
public class TripSummary {
    private final float duration;
    private final double distance;
    private final double speed;
    private final double fuel;
    private final double cost;

    public TripSummary(float duration, double distance, double speed, double fuel, double cost) {
        this.duration = duration;
        this.distance = distance;
        this.speed = speed;
        this.fuel = fuel;
        this.cost = cost;
    }

    public float getDuration() {
        return duration;
    }

    public double getDistance() {
        return distance;
    }

    public double getSpeed() {
        return speed;
    }

    public double getFuel() {
        return fuel;
    }

    public double getCost() {
        return cost;
    }
}
