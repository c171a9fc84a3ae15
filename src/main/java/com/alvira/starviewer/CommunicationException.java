/*
 * Checked exception for failed head communication, carrying a CommunicationResult that defaults to
 * connectionError when none is given.
 */
package com.alvira.starviewer;

public class CommunicationException extends Exception
{
	private static final long serialVersionUID = 5504577463003736256L;
	private CommunicationResult mResult;
	public CommunicationException()
	{
		super();
		mResult = CommunicationResult.connectionError;
	}
	public CommunicationException( CommunicationResult result )
	{
		mResult = result;
	}
	public CommunicationResult getResult()
	{
		return mResult;
	}

};
