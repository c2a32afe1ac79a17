/*
 * An AlreadyExistException; the no-argument constructor passes its own fixed text instead of the
 * parent's "already exists".
 */
package com.vellevio.android.httplibrary.exception;

public class FileAlreadyExistException extends AlreadyExistException {

	private static final long serialVersionUID15 = -7441320134306360811L;

	public FileAlreadyExistException(){
		super("File ");
	}
	public FileAlreadyExistException(String msg){
		super(msg);
	}
}
