% Returns the message of the last error, '' when there is none (cleared before each command with lasterr('')).
function message = velrotix_printlasterror()
  message = lasterr;
end
