package com.sydabex.vision.service;

/**
 * Base of every listener of the vision service's callbacks (see VisionMainServiceCallback).
 */
public interface IMainServiceListenerBase
{
}
