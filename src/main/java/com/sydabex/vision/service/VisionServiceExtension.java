package com.sydabex.vision.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Service extension of the vision screens: runs the VisionServiceCommands on the service looper
 * and hands each one to the controller it is bound to.
 */
public class VisionServiceExtension extends MainService.ServiceExtension
{
	public VisionServiceExtension(MainService serviceContext, Context applicationContext, Looper looper)
	{
		super(serviceContext, applicationContext, looper);
	}

	@Override
	protected Handler createServiceHandler(Looper looper)
	{
		return new Handler(looper)
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					VisionServiceCommands command = VisionServiceCommands.getServiceCommandFromValue(msg.what);
					IControllerUsedByVisionService controller = command.getCommandsController();

					// NULL and CONFERENCE_HEADERLINE_CHANGE have no controller.
					if (controller != null)
						controller.handleCommandFromService(mServiceContext, command, msg.obj, msg.arg1, msg.arg2);
				}
				catch (Exception ex)
				{
					mServiceContext.FireException(ex);
				}
			}
		};
	}
}
