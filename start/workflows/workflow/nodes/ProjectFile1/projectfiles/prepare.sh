#!/bin/sh
# prepares the run: lists the project files it finds
ls -R
