/* Stand-in for the IAB Open Measurement script (omsdk-v1.js), which cannot be had here: it only marks that it ran. */
window.omidStandIn = true;
