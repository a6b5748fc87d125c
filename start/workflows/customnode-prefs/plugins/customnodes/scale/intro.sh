#!/bin/sh
# Intro script of the sample myNODE plug-in "scale": lists the model's parameters, one input per
# line of the support file ($SUPPORT_FILE_0: "name datatype value") and its scaled output.
{
	echo '<INTROSPECTION><INPUT_INTRO>'
	while read -r name type value; do
		echo "<PARAMETER name=\"$name\" id=\"$name\" label=\"$name\" datatype=\"$type\"><VALUE>$value</VALUE></PARAMETER>"
	done < "$SUPPORT_FILE_0"
	echo '</INPUT_INTRO><OUTPUT_INTRO>'
	while read -r name type value; do
		echo "<PARAMETER name=\"${name}_$GAIN\" id=\"$name.scaled\" label=\"$name x$GAIN\" datatype=\"$type\"/>"
	done < "$SUPPORT_FILE_0"
	echo '</OUTPUT_INTRO></INTROSPECTION>'
} > "$INTRO_FILE_PATH"
