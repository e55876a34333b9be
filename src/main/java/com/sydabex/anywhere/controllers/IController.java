package com.sydabex.anywhere.controllers;

/**
 * A controller kept as a single instance by ControllersFarm.
 */
public interface IController {
}
