/* Stand-in for the Open Measurement SDK (outside code, no registry serves it): only the members the renderer calls. */
package com.iab.omid.library.aurion11.adsession.media;

public enum InteractionType { CLICK }
