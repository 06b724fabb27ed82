/*
 * Callback that receives either a step count or a cancellation.
 */
package com.cyrizo.context.plugins.fitness;

interface IFitnessData {

    void onGetSteps(long steps);

    void onCancel();

}
