package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's Legend (this stand-in draws none). */
public class Legend extends ComponentBase {
}
