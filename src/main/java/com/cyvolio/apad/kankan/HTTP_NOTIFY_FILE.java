/*
 * Plain holder for a file notification's result, type, id, name, sizes and upload method.
 */
package com.cyvolio.apad.kankan;

class HTTP_NOTIFY_FILE {
	int result;
	int type;
	int file_id;
	String file_name;
	int file_size;
	int recved_size;
	int upload_method;
}
